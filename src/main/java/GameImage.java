/*
 * Loads PNG images and hands out rectangular regions of them that share the loaded Image, drawn
 * either through a clip rectangle or through drawRegion with a transform. Regions are cut by
 * splitGrid or splitByWidth, or by splitGridWithPixels, which also gives each cell four pre-scaled
 * copies. Those copies come from capturePixels, which reads the cell's pixels, scales them
 * nearest-neighbour through setScalePercent, rescaleTo and scalePixels into a buffer, and builds
 * RGB images from it. Afterwards selectScale picks one copy by percentage, and drawScaled,
 * getCurrentWidth and getCurrentHeight use that choice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage
{

    /**
     * Region objects made by the region constructor hold this same reference, so cutting a sheet
     * into cells copies no pixels.
     */
    private Image image;
    /**
     * Read only by the drawRegion path in draw; the clipped path ignores it.
     */
    public int transform;
    public int regionX;
    public int regionY;
    public short regionWidth;
    public short regionHeight;
    /**
     * Chooses the clip-and-shift drawing path in draw; set from the file name, and passed on to
     * cells by splitGrid.
     */
    public boolean isSubRegion;
    public static final int[] transformTable = {
        0, 2, 1, 3, 6, 5, 7, 4
    };
    public boolean isGauge;
    /**
     * Hold the target size while scaling, and after selectScale the size of the chosen cached
     * copy.
     */
    public int scaledWidth;
    public int scaledHeight;
    /**
     * Both buffers live only inside capturePixels, which sets them to null when done, so rescaleTo
     * works only during that call.
     */
    private int[] sourcePixels;
    private int[] scaledPixels;
    /**
     * Index into scaledImages, picked by selectScale.
     */
    private int frame;
    /**
     * Four cached copies; created only for gauge-named files in load and for each cell in
     * splitGridWithPixels, so drawScaled and selectScale need one of those paths first.
     */
    private Image scaledImages[];



    public GameImage(String name)
    {
        transform = 0;
        System.gc();
        // The check runs on the bare name, before ".png" is appended.
        if(name.indexOf("t0") != -1 || name.indexOf("t1") != -1 || name.indexOf("t2") != -1)
            isSubRegion = true;
        name = name + ".png";
        load(GameUtils.loadResource(name), name);
    }

    public GameImage(byte data[], String name)
    {
        transform = 0;
        load(data, name);
    }

    private void load(byte data[], String name)
    {
        try
        {
            // Any exception is swallowed, so a failed decode leaves image null and the region size
            // at 0.
            image = Image.createImage(data, 0, data.length);
            regionWidth = (short)image.getWidth();
            regionHeight = (short)image.getHeight();
            int hasScales = 0;
            // All three gauge names get the four-slot cache, but only gauge_arrows sets isGauge,
            // which picks the arrow scale set in capturePixels and selectScale.
            if(name.indexOf("gauge_arrows") != -1)
            {
                hasScales = 1;
                isGauge = true;
            }
            if(name.indexOf("gauge_cross") != -1)
                hasScales = 1;
            if(name.indexOf("gauge_numbers") != -1)
                hasScales = 1;
            if ( hasScales != 0)
            {
                frame = 0;
                scaledImages = new Image[4];
            }
        }
        catch(Exception ex)
        {
        }
    }

    public GameImage(GameImage source, int x, int y, int width, int height)
    {
        image = source.image;
        regionX = x;
        regionY = y;
        // Clamps the size to what is left of the shared image: a 100-pixel-wide image with x 80
        // and width 30 gives a width of 20.
        regionWidth = (short)Math.min(width, image.getWidth() - regionX);
        regionHeight = (short)Math.min(height, image.getHeight() - regionY);
    }

    public final GameImage[] splitByWidth(int columns)
    {
        // One row of equal cells across the full height: a 96-pixel-wide region split into 4
        // columns gives 24-pixel cells.
        return splitGrid(regionWidth / columns, regionHeight);
    }

    public final GameImage[] splitGrid(int cellWidth, int cellHeight)
    {
        // Integer division drops leftover pixels: 100 wide with 24-pixel cells gives 4 columns and
        // 4 unused pixels. Cell positions are measured from the shared image's top-left corner.
        int cols = regionWidth / cellWidth;
        int rows = regionHeight / cellHeight;
        GameImage parts[] = new GameImage[cols * rows];
        int index = 0;
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < cols; col++)
            {
                if(!isSubRegion)
                {
                    parts[index++] = new GameImage(this, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                } else
                {
                    // Cells of a clip-drawn image are clip-drawn too.
                    parts[index++] = new GameImage(this, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                    parts[index - 1].isSubRegion = true;
                }
            }
        }

        return parts;
    }

    public final void draw(Graphics g, int x, int y)
    {
        if(isSubRegion)
        {
            // The clip limits output to the region while the whole image is drawn shifted so the
            // region's corner lands on (x, y); the full clip is restored afterwards for later
            // drawing.
            g.setClip(x, y, regionWidth, regionHeight);
            g.drawImage(image, x - regionX, y - regionY, 20);
            GameUtils.setFullClip(g);
            return;
        } else
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the region's top-left corner
            // after the transform.
            g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, x, y, 20);
            return;
        }
    }

    public final void drawImage(Graphics g, int x, int y)
    {
        // Draws the whole image shifted by the region's offset without clipping, so neighbouring
        // parts of the sheet appear as well.
        g.drawImage(image, x - regionX, y - regionY, 20);
    }

    public final GameImage[] splitGridWithPixels(int cellWidth, int cellHeight)
    {
        int cols = regionWidth / cellWidth;
        int rows = regionHeight / cellHeight;
        GameImage parts[] = new GameImage[cols * rows];
        int index = 0;
        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++)
            {
                parts[index] = new GameImage(this, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                // isGauge must be copied before capturePixels, because that method branches on it.
                parts[index].isGauge = isGauge;
                // Each cell gets its own cache, since capturePixels fills scaledImages in place.
                parts[index].scaledImages = new Image[4];
                parts[index].capturePixels(col * cellWidth, row * cellHeight);
                index++;
            }

        return parts;
    }

    public final void capturePixels(int startX, int startY)
    {
        // Holds the region's pixels at 100 percent, the input for every scale step below.
        sourcePixels = new int[regionWidth * regionHeight];
        // Sized for 200 percent, the largest size setScalePercent allows: a 10x6 region gets room
        // for 20x12, or 240 pixels.
        scaledPixels = new int[(regionWidth * 200) / 100 * ((regionHeight * 200) / 100)];
        // Reads from the shared sheet at the cell's position, with scan length equal to the region
        // width, so rows are packed.
        image.getRGB(sourcePixels, 0, regionWidth, startX, startY, regionWidth, regionHeight);
        // The 100 percent slots hold the captured region alone, not the whole source sheet.
        Image full = Image.createImage(image, startX, startY, regionWidth, regionHeight, 0);
        // Gauge arrows store 100, 30, 50 and 80 percent; the other gauges store 50, 100, 100 and
        // 150 percent. Needs the cache made in load or splitGridWithPixels.
        if(isGauge)
        {
            scaledImages[0] = full;
            setScalePercent(30);
            scaledImages[1] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
            setScalePercent(50);
            scaledImages[2] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
            setScalePercent(80);
            scaledImages[3] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
        } else
        {
            setScalePercent(50);
            scaledImages[0] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
            scaledImages[1] = full;
            scaledImages[2] = full;
            setScalePercent(150);
            scaledImages[3] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
        }
        // Releasing both buffers means later setScalePercent or rescaleTo calls have no source to
        // read.
        sourcePixels = null;
        scaledPixels = null;
        System.gc();
    }

    public final void drawScaled(Graphics g, int x, int y)
    {
        // Anchor 20 places the copy's top-left corner at (x, y).
        g.drawImage(scaledImages[frame], x, y, 20);
    }

    public final int getCurrentWidth()
    {
        // Gives 0 while frame is -1; otherwise the chosen copy's width.
        if(frame == -1)
            return 0;
        else
            return scaledImages[frame].getWidth();
    }

    public final int getCurrentHeight()
    {
        if(frame == -1)
            return 0;
        else
            return scaledImages[frame].getHeight();
    }

    public final void rescaleTo(int width, int height)
    {
        scaledWidth = width;
        scaledHeight = height;
        // Scan length equal to the width with both offsets 0 packs the output rows from index 0,
        // which is the layout createRGBImage reads in capturePixels.
        scalePixels(sourcePixels, regionWidth, regionHeight, scaledPixels, scaledWidth, scaledHeight, scaledWidth, scaledHeight, 0, 0);

    }

    public final void setScalePercent(int percent)
    {
        // The cap keeps the output within the 200 percent buffer made in capturePixels.
        if(percent > 200)
            percent = 200;
        // Integer division rounds down: a 24x16 region at 30 percent becomes 7x4.
        scaledWidth = (regionWidth * percent) / 100;
        scaledHeight = (regionHeight * percent) / 100;
        rescaleTo(scaledWidth, scaledHeight);
    }

    public final void selectScale(int percent)
    {
        // Capping at 199 keeps the value inside the ranges tested below.
        if(percent > 199)
            percent = 199;
        if(isGauge)
        {
            // Gauge arrows: 0 or less, or exactly 100, picks slot 0 (full size); 1 to 30 picks
            // slot 1, 31 to 49 slot 2 and 51 to 80 slot 3. For example 40 selects the 50 percent
            // copy.
            if(percent <= 0 || percent == 100)
                frame = 0;
            if(percent > 0 && percent <= 30)
                frame = 1;
            else
            if(percent > 30 && percent < 50)
                frame = 2;
            else
            if(percent > 50 && percent <= 80)
                frame = 3;
        } else
        if(percent <= 50)
            frame = 0;
        else
        if(percent > 50 && percent < 150)
                frame = 1;
        else
        if(percent >= 150)
            frame = 3;

        // Keeps frame inside the cache in case the array is shorter than four.
        if(frame >= scaledImages.length)
            frame = scaledImages.length - 1;
        // Mirrors the chosen copy's size so callers can read it without touching the image.
        scaledWidth = scaledImages[frame].getWidth();
        scaledHeight = scaledImages[frame].getHeight();
    }

    // Nearest-neighbour scaling using 16.16 fixed-point steps
    private void scalePixels(int sourcePixels[], int sourceWidth, int sourceHeight, int destPixels[], int destWidth, int destHeight, int scanLength, int numLines, int destOffset, int lineOffset)
    {
        int stepX = 0;
        int stepY = 0;
        int destIndex = 0;
        int rowSkip = 0;
        int fractionY = 0;
        // A zero size writes nothing, which also avoids dividing by zero below.
        if(destWidth == 0 || destHeight == 0)
        {
            return;
        } else
        {
            int width = Math.abs(destWidth);
            int height = Math.abs(destHeight);

            // The step is source pixels per output pixel in 16.16 form: scaling 24 pixels to 7
            // gives 1572864 / 7 = 224694, about 3.43, so output column 2 reads source column
            // 449388 >> 16 = 6.
            stepX = (sourceWidth << 16) / width;
            stepY = (sourceHeight << 16) / height;

            if(destWidth > 0 && destHeight > 0)
            {
                // Jump from the end of one written row to the start of the next; with the packed
                // layout rescaleTo asks for this is 0.
                rowSkip = scanLength - width;
            } else
            if(destWidth > 0 && destHeight < 0)
            {
                rowSkip = -scanLength - width;
            } else
            if(destWidth < 0 && destHeight > 0)
            {
                rowSkip = scanLength + width;
            } else
            if(destWidth < 0 && destHeight < 0)
            {
                rowSkip = -scanLength + width;
            }
            int sourceRow = 0;
            // Starts lineOffset rows down and destOffset pixels in; rescaleTo passes 0 for both.
            destIndex = destOffset + lineOffset * scanLength;
            for(int row = 0; row < height; row++)
            {
                int fractionX = 0;
                for(int col = 0; col < width; col++)
                {
                    destPixels[destIndex++] = sourcePixels[sourceRow + (fractionX >> 16)];
                    fractionX += stepX;
                }

                destIndex += rowSkip;
                // The whole part of the accumulated fraction moves the source row on by that many
                // rows, and masking keeps only the fraction, so rows are picked the same way as
                // columns.
                fractionY += stepY;
                sourceRow += (fractionY >> 16) * sourceWidth;
                fractionY &= 0xffff;
            }

        }
    }
}
