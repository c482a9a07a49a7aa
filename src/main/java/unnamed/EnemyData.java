package unnamed;

/**
 * The rival of a battle: for each of the four slots, the tile columns it can choose from.
 */
public final class EnemyData
{
  public int[][] tileColumns = new int[4][3];

  public EnemyData(SpriteArchive display)
  {
    for (int slot = 0; slot < 4; slot = slot + 1)
    {
      for (int i = 0; i < tileColumns[slot].length; i = i + 1)
      {
        tileColumns[slot][i] = display.randomBelow(40);
      }
    }
  }
}
