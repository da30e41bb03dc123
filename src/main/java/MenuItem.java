public final class MenuItem
{

    public int targets[];
    public int[] offsets;
    public int kind;
    public int lineIndex;
    public String label;
    public String[] lines;
    public MenuItem next;
    public MenuItem previous;
    public int maxWidth;

    public MenuItem(String label, String[] lines, int kind)
    {
        this.label = label;
        this.lines = lines;
        this.kind = kind;
        offsets = new int[lines.length];
        targets = new int[lines.length];

        // Must run before resetOffsets, since the starting offsets are derived from maxWidth.
        measure();

        resetOffsets();
    }

    public final void measure()
    {
        // The first line is padded with one "W" and the others with "WW" before measuring, leaving
        // a margin around the widest text.
        maxWidth = MainCanvas.bitmapFont ? GameUtils.textWidth(lines[0] + "W") : MainCanvas.boldFont.stringWidth(lines[0] + "W");
        if(lines.length > 1)
        {
            for(int index = 0; index < lines.length - 1; index++)
            {
                int width = MainCanvas.bitmapFont ? GameUtils.textWidth(lines[index + 1] + "WW") : MainCanvas.boldFont.stringWidth(lines[index + 1] + "WW");
                if (maxWidth < width)
                    maxWidth = width;
            }

            // Targets are filled only for entries with more than one line; single-line entries
            // keep 0.
            for (int index = 0; index < lines.length; index++)
                targets[index] = maxWidth;
        }
    }

    public final int lineCount()
    {
        return lines == null ? 0 : lines.length;
    }

    public final void setLine(String line)
    {
        // The new text is not remeasured, so maxWidth keeps the old size.
        lines[lineIndex] = line;
    }

    public final void resetOffsets()
    {
        for(int index = 0; index < offsets.length; index++)
            offsets[index] = -maxWidth + (index * -10);
    }

    public final boolean isSettled()
    {
        if(kind == 2)
                return true;

            for(int i = 0; i < offsets.length; i++)
                if(offsets[i] < 0)
                    return false;

        return true;
    }

    public final void advance()
    {
        for(int index = 0; index < offsets.length; index++)
        {
            // From -100 a line needs 7 calls: -100 + 7 * 16 = 12, clamped to 0; from -80 exactly 5
            // calls reach 0.
            offsets[index] += 16;
            if(offsets[index] >= 0)
                offsets[index] = 0;
        }
    }
}
