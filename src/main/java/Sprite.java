/*
 * A drawable object whose position is a base plus an offset, drawn from a shared static table of
 * GameImage frames. Coordinates go through LevelScreen.toPixels before drawing or hit testing,
 * with a 176 by 204 pixel area as the visible bounds. An action value packs a type in its low byte
 * and an index above it; runAction uses the type to call into LevelScreen.instance, and getArg1 to
 * getArg3 read the three values stored at that index.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    /**
     * -1 until set; draw indexes sprites with it, so a valid index is needed first.
     */
    public int spriteIndex;
    public int boundLeft;
    public int boundTop;
    public int baseX;
    public int baseY;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    public int action;
    public int nextAction;
    /**
     * Shared by every Sprite and must be filled before any draw.
     */
    public static GameImage sprites[];

    public Sprite()
    {
        spriteIndex = -1;
        action = -1;
        nextAction = -1;
    }

    public final void draw(Graphics g, int i, int j)
    {
        // The given offsets are added to the position before conversion to pixels.
        sprites[spriteIndex].draw(g, LevelScreen.toPixels(baseX + offsetX + i), LevelScreen.toPixels(baseY + offsetY + j));
    }

    public final int getXAt(int i)
    {
        // Adds a per-sprite entry from row i of LevelScreen's tileMetrics; getYAt reads the same
        // table.
        return baseX + offsetX + LevelScreen.instance.tileMetrics[i][spriteIndex];
    }

    public final int getYAt(int i)
    {
        return baseY + offsetY + LevelScreen.instance.tileMetrics[i][spriteIndex];
    }

    public final int getX()
    {
        return baseX + offsetX;
    }

    public final int getY()
    {
        return baseY + offsetY;
    }

    public final boolean hitTest(int i, int j)
    {
        i = LevelScreen.toPixels(baseX + offsetX + i);
        j = LevelScreen.toPixels(baseY + offsetY + j);
        // True when the object overlaps the 176 by 204 area: the far edge (position plus bound)
        // must be at or past 0 and the near edge at or before 176 across and 204 down. For example
        // a pixel x of -10 with a 24-pixel bound still passes, since 14 >= 0.
        return i + LevelScreen.toPixels(boundLeft) >= 0 && i <= 176 && j + LevelScreen.toPixels(boundTop) >= 0 && j <= 204;
    }

    // Low byte of action is the type, the rest is an index into the screen's argument arrays
    public final void runAction()
    {
        if(action == -1)
            return;
        LevelScreen screen;
        // For action (12 << 8) | 1 = 3073 the type is 1 and the index 12, so the arguments come
        // from markerData[12] to markerData[14].
        int type = action & 0xff;
        int param = action >> 8;
        if(type == 1)
        {
            int frame = getArg3();
            int argX = getArg1();
            int argY = getArg2();
            // The third argument selects both the frame and its drawing offset from LevelScreen's
            // frame offset tables.
            int screenX = LevelScreen.toPixels(argX) + LevelScreen.frameOffsetX[frame];
            int screenY = LevelScreen.toPixels(argY) + LevelScreen.frameOffsetY[frame];
            LevelScreen.instance.allocSlot(0, frame, screenX, screenY);
            return;
        }
        if(type == 2)
        {
            screen = LevelScreen.instance;
            screen.beginScore();
            return;
        }
        if(type == 3)
        {
            int spawnX = getArg1();
            int spawnY = getArg2();
            int frame = getArg3();
            // Type is 3 here, so this always reads sprites[2].
            GameImage part = LevelScreen.instance.sprites[type - 1][frame];
            // Half the part's width and height, passed through LevelScreen.scaleFixed, are added
            // to the spawn point before it goes to launchAim.
            int centerX = spawnX + LevelScreen.scaleFixed(part.regionWidth >> 1);
            int centerY = spawnY + LevelScreen.scaleFixed(part.regionHeight >> 1);
            // The packed index is passed on as well.
            LevelScreen.instance.launchAim(param, centerX, centerY, frame);
        }
    }

    public final void finishAction()
    {
        if(nextAction == -1)
            return;
        // Reads nextAction, not action; only type 3 ends the aim, and every other type does
        // nothing.
        int i = nextAction & 0xff;
        if(i == 3)
        {
            LevelScreen screen = LevelScreen.instance;
            screen.endAim();
        }
    }

    public final int getActionType()
    {
        // -1 means no action; otherwise the low byte.
        if(action == -1)
            return -1;
        else
           return action & 0xff;
    }

    /**
     * Type 1 reads from markerData and every other type from spriteData, at indices base, base+1 and base+2.
     */
    public final int getArg1()
    {
        int i = action & 0xff;
        int j = action >> 8;
        if(i == 1)
            return LevelScreen.instance.markerData[j];
        else
            return LevelScreen.instance.spriteData[j];
    }

    public final int getArg2()
    {
        // Same lookup as getArg1, one entry further; getArg3 reads two entries further.
        int i = action & 0xff;
        int j = action >> 8;
        if(i == 1)
            return LevelScreen.instance.markerData[j + 1];
        else
            return LevelScreen.instance.spriteData[j + 1];
    }

    public final int getArg3()
    {
        int i = action & 0xff;
        int j = action >> 8;
        if(i == 1)
            return LevelScreen.instance.markerData[j + 2];
        else
            return LevelScreen.instance.spriteData[j + 2];
    }

}
