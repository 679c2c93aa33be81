/*
 * Holds a name, level and score for a score table and writes them to a stream in that order, so
 * read must consume exactly what write produced. Write discards any IOException, while read passes
 * it on to the caller.
 */
package main;

import common.GameUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScoreEntry {

    private String name;
    private int level;
    private int score;

    //@formatter:off
    public final String getName() { return name; }
    public final int getLevel() { return level; }
    public final int getScore() { return score; } 
    //@formatter:on

    public ScoreEntry()
    {
        name = "";
        score = 0;
    }

    public ScoreEntry(String name, int level, int score)
    {
        this.name = name;
        this.level = level;
        this.score = score;
    }

    /**
     * Ignores this entry's fields and returns a new entry with an empty name and zero level and
     * score.
     */
    public final ScoreEntry createEmpty()
    {
        return new ScoreEntry();
    }

    public final boolean isBetterThan(ScoreEntry entry)
    {
        // Compares score only, and strictly, so equal scores are not better and level plays no
        // part.
        if (score > entry.score)
        {
            return true;
        }
        return false;
    }

    public final void write(DataOutputStream stream)
    {
        try
        {
            GameUtils.writeString(stream, name);
            stream.writeInt(level);
            stream.writeInt(score);
        } catch (IOException e)
        {
        }
    }

    public final void read(DataInputStream stream) throws IOException
    {
        name = GameUtils.readString(stream);
        level = stream.readInt();
        score = stream.readInt();
    }

}
