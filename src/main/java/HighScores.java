/*
 * Keeps a top-five score list per table, saves all lists as one blob under the key "hs", and shows
 * them on ListMenu screens: a list of tables and one table's rows. The static state array and
 * scores are shared by every instance. The constructor sizes them from the app's text table and
 * loads saved data. submitScore inserts a score and saves. start picks the first screen. update
 * builds the screens lazily, switches between them and passes selections to handleNavigation,
 * returning 1 once the user backs out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class HighScores
{
  private boolean tableOnly;
  private static String[][] labels;
  private ListMenu screen;
  private ListMenu[] screens;
  private int[] backScreens;
  private static int[] state;//0=tableCount, 1=valueCount, 2=tableIndex, 3=screenIndex, 4=rowIndex
  /**
   * Indexed by table, row and value, with row 0 the highest. The sixth row gives insertion room to
   * push the old fifth entry out of the five rows that are saved and shown.
   */
  private static int[][][] scores;

  public HighScores()
  {
    state=new int[5];

    String[][] texts=GameApp.getInstance().getTextTable();
    state[0]=texts.length;
    state[1]=1;
    scores=new int[state[0]][6][state[1]];

    loadScores();
  }

  public final int submitScore(int tableIndex,int[] values,String rowText)
  {
    state[2]=tableIndex;
    // The table screen reads state[2], so the table just scored on is the one shown.
    state[4]=insertScore(tableIndex, values);
    return state[4];
  }

  public final boolean start(int mode)
  {
    this.tableOnly=mode==1;
    if(state[0]!=1 && !tableOnly)
      state[3]=0;//list of tables
    else
      state[3]=1;//single table
    if(mode==2 || mode==1)
      return false;

    return true;
  }

  public final int update(int elapsed)
  {
    GameApp.skipNextFrameTime();
    int result=0;
    if(screens==null)
      initScreens();
    // A screen change takes a whole call. Input reaches a screen only once it is already current,
    // so the first call after a switch just fills it and resets its scroll.
    if(screen!=screens[state[3]])
    {
      screen=screens[state[3]];
      if(state[3]==1)
      {
        // handleNavigation treats -7 as leaving the scores. When a table list exists, back returns
        // to it instead.
        if(!tableOnly && state[0]>1)
          backScreens[1]=0;
        else
          backScreens[1]=-7;
        screen.setTitle(labels[state[2]][0],null);
        String rowsText="";
        for(int index=1;index<=5;++index)
        {
          rowsText=rowsText+formatRow(state[2],index);
          if(index<5)
            rowsText=rowsText+"\\n";
        }
        screen.setItem(0,1,rowsText,null,-1);
        screen.setSize(GameEngine.getWidth(), GameEngine.getHeight());
      }
      screen.resetScroll();
    }
    else
    {
      int[] selected;
      if((selected = screen.update(elapsed)) != null)
        result+=handleNavigation(selected);
    }
    return (result);
  }

  public final void paint(Graphics g)
  {
    if(screen!=null)
      screen.paint(g, 0, 0);
  }

  public final void handleKey(int keyCode, int action)
  {
    if(screen!=null)
      screen.handleKey(keyCode, action);
  }

  /**
   * Returns the 1-based rank taken, or -1 when the score does not beat the fifth row. Walking up
   * from row 4, each beaten row moves down one slot and result drops by one. The new row goes just
   * below the first row it does not beat. Example: rows 50,40,30,20,10 with new 35 shift rows 4, 3
   * and 2 (result 6 to 3), stop at 40, place 35 at index 2 and return 3.
   */
  private int insertScore(int index, int[] values)
  {
    int result=6;
    int[] newRow=new int[1];
    for(int column=0;column<values.length;++column)
    {
      newRow[column]=values[column];
    }
    if(newRow[0]<=scores[index][4][0])
    {
      result=-1;
    }
    else
    {
      for(int i=4;i >= 0;--i)
      {
        if(newRow[0]>scores[index][i][0])
        {
          scores[index][i+1]=scores[index][i];
          --result;
          if(i==0)
          {
            scores[index][i]=newRow;
            break;
          }
        }
        if(newRow[0]<=scores[index][i][0])
        {
          scores[index][i+1]=newRow;
          break;
        }
      }
      saveScores();
    }
    return (result);
  }

  /**
   * Yields "rank. score " for a 1-based row of the table in state[2].
   */
  private static String formatRow(int tableIndex,int rowIndex)
  {
    String rowText=rowIndex+". ";
    for(int column=0;column < 1;++column)
    {
      rowText=rowText+GameApp.getInstance().formatScore(scores[state[2]][rowIndex-1][column]);
      if(rowIndex!=0)
        rowText=rowText+" ";
    }
    return rowText;
  }

  /**
   * Writes five rows per table as big-endian ints, in table, row, value order. Exceptions are
   * swallowed, so a failed save keeps only the in-memory scores.
   */
  private static void saveScores()
  {
    try
    {
      ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
      DataOutputStream dataStream=new DataOutputStream(byteStream);
      for(int tableIndex=0; tableIndex<state[0]; ++tableIndex)
      {
        for(int rowIndex=0; rowIndex<5; ++rowIndex)
        {
          for(int valueIndex=0; valueIndex<state[1]; ++valueIndex)
            dataStream.writeInt(scores[tableIndex][rowIndex][valueIndex]);
        }
      }
      GameEngine.saveData("hs",byteStream.toByteArray());
      dataStream.close();
      byteStream.close();
    }
    catch(Exception exception)
    {
      return;
    }
  }

  /**
   * Expects the layout saveScores writes. If the blob is shorter, readInt throws, the exception is
   * ignored and unread rows keep their current values.
   */
  private static void loadScores()
  {
    try
    {
      byte[] data;
      if((data = GameEngine.loadData("hs")) != null)
      {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        for(int tableIndex = 0; tableIndex < state[0]; ++tableIndex)
        {
          for(int rowIndex = 0; rowIndex < 5; ++rowIndex)
          {
            for(int valueIndex = 0; valueIndex < state[1]; ++valueIndex)
              scores[tableIndex][rowIndex][valueIndex] = dataStream.readInt();
          }
        }
        dataStream.close();
        byteStream.close();
      }
    }
    catch(Exception exception)
    {
      return;
    }
  }

  /**
   * selected[0] 0 with selected[1] 5 moves to the screen in backScreens. Reaching -7 returns 1 and
   * drops the screens so the next update rebuilds them. selected[0] 1 on the list screen opens
   * table selected[1].
   */
  private int handleNavigation(int[] selected)
  {
    int result=0;
    if(selected[0]==0)
    {
      if(selected[1]==5)
      {
        state[3]=backScreens[state[3]];
        if(state[3]==-7)
        {
          result=1;
          screen=null;
          screens=null;
        }
      }
    }
    else if(selected[0]==1 && state[3]==0)
    {
      state[2]=selected[1];
      state[3]=1;
    }
    return (result);
  }

  public final void clearScores()
  {
    for(int i=0;i<state[0];++i)
    {
      for(int j=0;j<5;++j)
      {
        for(int k=0;k<state[1];++k)
        {
          scores[i][j][k]=0;
        }
      }
    }
    saveScores();
  }

  /**
   * Builds the table list only when the table count is not 1. The table screen gets its title and
   * rows later, in update.
   */
  private void initScreens()
  {
    GameApp application=GameApp.getInstance();
    labels=application.getTextTable();
    screens=new ListMenu[2];
    backScreens=new int[2];
    if(state[0]!=1)
    {
      screens[0] = application.createRenderer();
      backScreens[0]=-7;
      screens[0].init(0, state[0], 0);
      screens[0].setTitle(GameEngine.getString(4), null);
      for(int labelIndex=0; labelIndex<state[0]; ++labelIndex)
        screens[0].setItem(labelIndex, 0, labels[labelIndex][0], null, labelIndex);
      screens[0].setKeyCode(0,0);
      screens[0].setKeyCode(5,1);
      screens[0].setSize(GameEngine.getWidth(), GameEngine.getHeight());
    }
    screens[1] = application.createRenderer();
    screens[1].init(1, 1, 0);
    screens[1].setKeyCode(5,1);
  }
}
