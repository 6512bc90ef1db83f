import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
    int screenHeight;
    int screenWidth = getWidth();
    int tickCount;
    static long frameTime;
    static int fadeLevel;
    static String[][] textTable;
    static boolean isLoaded = false;
    static int coinCount;
    static short[][] levelData;
    boolean paused;
    boolean vibrate;
    int scrollX;
    boolean keyHeld;
    boolean fireHeld;
    static int[] lookupTable;
    static long elapsedBase;
    static long pauseTime;
    long lastTick;
    static short[][] cellInfoTable;
    static short[][] stringArray;
    boolean blinkState;
    int menuSize;
    int menuIndex;
    boolean menuOpen;
    boolean helpMode;
    static short[][] spriteInfo;
    static byte[][] saveData;
    static byte detailLevel;
    static byte deviceLevel;
    static int stepCounter;
    static int ownerThreshold;
    static boolean[] reg;
    Image bannerImage;
    int barProgress;
    int barY;
    boolean endRequested;
    boolean alternate;
    boolean finishRequested;
    int pendingCount;
    int frameCounter;
    static int[][] exitZones;
    boolean exitReached;
    boolean idle;
    static int heightOffset;
    static int lastRow;
    static int cellFieldCols;
    static int levelSelectIndex;
    int spriteIndex2;
    int progressSteps;
    int loadedLevel;
    int contentHeight;
    static boolean menuVisible;
    static int verticalOffset;
    static int bounceSpeed;
    static int lastUnitX;
    static int lastUnitY;
    static int playerIndex;
    static byte[][] floorLevels;
    static byte[][] blockMap;
    static byte[][] baseTerrain;
    static byte[][] ceilMap;
    static byte[][] colorGrid;
    static int[][] chainTable;
    static byte[][] objectMap;
    static int[][] unitData;
    static byte[][] ceilHeightMap;
    static byte[][] auxMap;
    static byte[][] cellCodeGrid;
    static byte[][] boardMap;
    static int[][] playerStats;
    static boolean inSubMenu;
    Display2 menu;
    static boolean resetOnExit;
    String[] messageLines;
    static int currentSlot;
    int slotCount;
    static boolean levelComplete;
    static short[][] cellGrid;
    private static Image[] overlayImages;
    static int secondaryColor;
    static int defaultFloor;
    static int primaryColor;
    static int defaultCeil;
    boolean scoreShown;
    boolean gameOver;
    boolean levelReady;
    boolean loadingScreen;
    static boolean fullRedraw;
    static int viewHeight;
    boolean optionsChanged;
    static int[] skyPixels;
    int windDir;
    boolean drawLoading;
    static int[][] palettes;
    long timerStart;
    static int[][] paletteCache;
    static byte[][] spriteMask;
    long eventTime;
    static boolean exitOpen;
    boolean victory;
    static int maxX;
    static int maxPixelX;
    int screenTop;
    static int maxY;
    static int maxPixelY;
    int viewportY;

    // Returns the chain index whose start or end lies at (c, r), plus its two extra values.
    private static final int[] findEntry(int c, int r) {
        int e=-1,sub=0,type=0;int[][] t=chainTable;
        // The scan stops at the first null slot. With no match the result is {-1,0,0}.
        for(int i=-1;++i<t.length&&t[i]!=null;){
            if(t[i][1]==c&&t[i][2]==r){e=i;break;}
            if(t[i][3]==c&&t[i][4]==r){e=i;break;}}
        if(e>=0){sub=t[e][5];type=t[e][6];}
        return new int[]{e,sub,type};}

    final void tick(){}

    private static final int[] readPalette(byte[] data){
        // Byte 4 is the entry count, read unsigned, so -1 means 255.
        int p=3,bits=0;if(data[p]==1)bits=1;p++;int count=data[p];
        if(count<0)count+=256;int[] pal=new int[count];
        if(bits==0){
            for(int j=0;j<count;j++){p++;int v=data[p]<<16;p++;v+=data[p]<<8;p++;v+=data[p];pal[j]=v;}
        } else {
            for(int j=0;j<count;j++){
                p++;
                // With 4-byte entries, a zero first byte gives 0. Any other first byte gives an
                // opaque colour.
                if(data[p]==0){p+=3;pal[j]=0;}
                else{p++;int v=(255<<24)+(data[p]<<16);p++;v+=data[p]<<8;p++;v+=data[p];pal[j]=v;}}}
        return pal;}

    private static final byte[] readLayer(byte[] data,boolean full,int xOff,int yOff,int mapW,int mapH){
        byte[] result;int p=3,bits=0;if(data[p]==1)bits=1;p++;int count=data[p];
        if(count<0)count+=256;
        // This skips the palette: count entries of 4 bytes when byte 3 is 1, otherwise 3.
        if(bits!=0) p+=count*4; else p+=count*3;
        if(!full){
            p++;byte w=data[p];p++;int size=w*data[p];result=new byte[size];
            for(int j=0;j<size;j++){p++;result[j]=data[p];}
            return result;
        }
        p++;int rowLen=data[p];p++;byte mh=data[p];
        if(rowLen<0)rowLen+=256;
        if(mh<0){int rows=mh+256;}
        int counter=0;result=new byte[mapW*mapH];
        // This crops a mapW by mapH window at (xOff,yOff) out of a map rowLen bytes wide. The +1
        // steps past the last header byte.
        int start=p+(yOff*rowLen+xOff);
        start++;
        for(int row=0;row<mapH;row++){
            int base=row*rowLen+start;
            for(int col=0;col<mapW;col++){result[counter]=data[base+col];counter++;}
        }
        return result;
    }

    private static final void loadLevel()
    {
        // Falls back to the shared "ll" data when the level file is missing or empty.
        byte[] iStream = GameState.loader.load(new StringBuffer().append("ll").append(GameState.level).toString(),-1);
        if(iStream==null||iStream.length<=0) iStream = GameState.loader.load("ll",-1);
        // Bytes 0 and 1 are the map size. maxX and maxY are inclusive last indices.
        maxX=iStream[0]-1; maxY=iStream[1]-1;
        int x,y;
        int a,b;
        int c,d;

        // Cells are 64 units wide, so 32 cells give maxPixelX 2047.
        maxPixelX=(maxX+1)*64-1;
        maxPixelY=(maxY+1)*64-1;

        blockMap=new byte[maxX+1][maxY+1];
        baseTerrain=new byte[maxX+1][maxY+1];
        cellCodeGrid=new byte[maxX+1][maxY+1];
        boardMap=new byte[maxX+1][maxY+1];
        auxMap=new byte[maxX+1][maxY+1];
        if(!Display2.lowMemory) objectMap=new byte[maxX+1][maxY+1];

        // Optional layers exist only when header byte 13 is nonzero and deviceLevel is at least 2.
        if(toUnsigned(iStream[13])!=0&&deviceLevel>=2) colorGrid=new byte[maxX+1][maxY+1];
        if(colorGrid!=null) ceilHeightMap=new byte[maxX+1][maxY+1];
        if(colorGrid!=null&&(toUnsigned(iStream[13])&16)!=0) floorLevels=new byte[maxX+1][maxY+1];
        if(colorGrid!=null&&(toUnsigned(iStream[13])&1)!=0) ceilMap=new byte[maxX+1][maxY+1];
        unitData=new int[32][30];

        // This table is read once and kept across levels.
        if(saveData==null) {
            byte[] ctStream=GameState.loader.load("cy3",-1);
            saveData=new byte[ctStream.length/2][2];
            int cnt=0;
            // i counts down, so each stream pair is stored reversed: byte 2z goes to [z][1]. An
            // odd trailing byte is dropped.
            for(int z=0; z<saveData.length; ++z) for(int i=saveData[z].length-1; i>=0; --i) saveData[z][i]=ctStream[cnt++];
            ctStream=null;}

        ownerThreshold=162;
        defaultCeil=toUnsigned(iStream[11]);
        defaultFloor=toUnsigned(iStream[12]);
        primaryColor=(toUnsigned(iStream[2])<<16)+(toUnsigned(iStream[3])<<8)+toUnsigned(iStream[4]);
        secondaryColor=(toUnsigned(iStream[5])<<16)+(toUnsigned(iStream[6])<<8)+toUnsigned(iStream[7]);
        // Cell bytes start at offset 15, one per cell, row by row. Each one indexes a saveData
        // pair.
        int i=15;

        for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        {
            a=saveData[toUnsigned(iStream[i])][0]; if(a<0) a+=256; blockMap[x][y]=(byte)a;
            b=saveData[toUnsigned(iStream[i])][1]; if(b<0) b+=256; baseTerrain[x][y]=(byte)b;

            i++;

            // a cell with only one half set holds an object instead of a wall
            if(a==0 || b==0)
            {
                blockMap[x][y]=0; baseTerrain[x][y]=0;
                // Values below 16 spawn unit type value+1 at the cell centre. Larger values are
                // stored as value+8, in cellCodeGrid or boardMap depending on spriteInfo flag 64.
                if(a>0 && b==0)
                {
                    if(a>=16)
                    {
                        if((spriteInfo[a][8]&64)==0) cellCodeGrid[x][y]=(byte)(a+8);
                        else if(boardMap!=null) boardMap[x][y]=(byte)(a+8);
                    }
                    else spawnUnit(a+1,x*64+32,y*64+32,0,0);
                }
                if(b>0 && a==0)
                {
                    if(b>=16)
                    {
                        if((spriteInfo[b][8]&64)==0) cellCodeGrid[x][y]=(byte)(b+8);
                        else if(boardMap!=null) boardMap[x][y]=(byte)(b+8);
                    }
                    else spawnUnit(b+1,x*64+32,y*64+32,0,0);
                }
                // Zeroing a and b keeps the isCellObject checks below from handling this cell
                // again.
                a=0; b=0;
            }

            if(a!=0&&isCellObject(a)) {blockMap[x][y]=0; baseTerrain[x][y]=0; cellCodeGrid[x][y]=(byte)(100+a);}
            if(b!=0&&isCellObject(b)) {blockMap[x][y]=0; baseTerrain[x][y]=0; cellCodeGrid[x][y]=(byte)(100+b);}

            if(floorLevels!=null) floorLevels[x][y]=iStream[12];
            if(ceilMap!=null) ceilMap[x][y]=iStream[11];
        }

        // The optional sections follow in a fixed order: colorGrid (bit 128), floor (bit 16),
        // ceiling height (bit 8), ceiling (bit 1), each one byte per cell. i advances even when
        // the target array is null, so later sections and the exit zones stay aligned.
        if((toUnsigned(iStream[13])&128)!=0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(colorGrid!=null) colorGrid[x][y]=iStream[i]; i++; }
        if((toUnsigned(iStream[13])&16)!=0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(floorLevels!=null) floorLevels[x][y]=iStream[i]!=0?iStream[i]:(byte)defaultFloor; i++; }
        if((toUnsigned(iStream[13])&8)!=0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(ceilHeightMap!=null) ceilHeightMap[x][y]=iStream[i]; i++; }
        if((toUnsigned(iStream[13])&1)!= 0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(ceilMap!=null) ceilMap[x][y]=iStream[i]; i++; }

        // exit zones: triples up to a 0,0,0 terminator
        int count=0;
        // This counts triples up to a 0,0,0 terminator or the end of the stream. With none found,
        // exitZones is null.
        for(c=i; c<iStream.length && (iStream[c]!=0 || iStream[c+1]!=0 || iStream[c+2]!=0); c+=3) ++count;
        if(count>0)
        {
            exitZones=new int[count][3];
            int end=c;
            x=0;
            for(int k=i; k<end; k+=3) {
                exitZones[x][0]=toUnsigned(iStream[k+0]);
                exitZones[x][1]=toUnsigned(iStream[k+1]);
                exitZones[x][2]=toUnsigned(iStream[k+2]);
                if(++x>=count) break;}
        }
        else exitZones=null;

        // With no explicit ceiling-height section, heights are derived. In a row, open cells
        // between two blocks with equal colorGrid values take that value, and _t records the
        // negative run length. For example, blocks at x=2 and x=6 with value 5 fill cells 2..6
        // with 5 and set _t to -4.
        if(colorGrid!=null&&ceilHeightMap!=null&&(toUnsigned(iStream[13])&8)==0)
        {
            byte[][] _t=new byte[maxX+1][maxY+1];
            for(y=0;y<=maxY;++y)
            for(c=1000,d=b=x=0;x<=maxX;++x)
            if(blockMap[x][y]!=0)
            {
                ceilHeightMap[x][y]=colorGrid[x][y];
                if(b!=0)
                {
                    if(colorGrid[x][y]==c)
                    for(a=d;a<=x;++a)
                    {
                        ceilHeightMap[a][y]=(byte)c;
                        _t[a][y]=(byte)(d-x);
                    }
                    else for(a=d;a<x;++a) ceilHeightMap[a][y]=(byte)c;
                    b=0;
                }
                c=colorGrid[x][y];
                d=x;
            }
            else if(c<300) b=1;

            for(x=0;x<=maxX;++x)
            for(c=1000,d=b=y=0;y<=maxY;++y)
            if(blockMap[x][y]!=0)
            {
                ceilHeightMap[x][y]=colorGrid[x][y];
                if(b!=0)
                {
                    if(colorGrid[x][y]==c)
                    for(a=d;a<=y;++a)
                    if(blockMap[x][a]!=0 || _t[x][a]==0 || d-y>=_t[x][a]) ceilHeightMap[x][a]=(byte)c;
                    b=0;
                }
                c=colorGrid[x][y];
                d=y;
            }
            else if(c<300) b=1;
            _t=null;
        }

        if(ceilMap!=null&&colorGrid!=null&&ceilHeightMap!=null)
        {
            // There are three alternating row and column passes, so run maxima spread around
            // corners. Runs end at a nonzero ceilMap cell.
            for(int pass=0;pass<3;++pass)
            {
                for(y=0;y<=maxY;++y)
                for(x=0;x<=maxX;++x)
                if(ceilMap[x][y]==0)
                {
                    a=ceilHeightMap[x][y]; c=x;
                    for(int k=x+1;k<=maxX;++k)
                    {
                        if(ceilMap[k][y]!=0) {c=k-1; break;}
                        if(a<ceilHeightMap[k][y]) a=ceilHeightMap[k][y];
                    }
                    for(int k=x;k<=c;++k) ceilHeightMap[k][y]=(byte)a;
                    x=c;
                }
                for(x=0;x<=maxX;++x)
                for(y=0;y<=maxY;++y)
                if(ceilMap[x][y]==0)
                {
                    a=ceilHeightMap[x][y]; c=y;
                    for(int k=y+1;k<=maxY;++k)
                    {
                        if(ceilMap[x][k]!=0) {c=k-1; break;}
                        if(a<ceilHeightMap[x][k]) a=ceilHeightMap[x][k];
                    }
                    for(int k=y;k<=c;++k) ceilHeightMap[x][k]=(byte)a;
                    y=c;
                }
            }
            int raise=16;
            for(y=0;y<=maxY;++y)
            for(x=0;x<=maxX;++x)
            if(ceilMap[x][y]==0)
            {
                // Open cells are raised by 16 and capped at 127 so the value still fits a signed
                // byte.
                int v=ceilHeightMap[x][y]+raise;
                if(v>127) v=127;
                ceilHeightMap[x][y]=(byte)v;
            }
        }

        if(boardMap!=null)
        for(y=0;y<=maxY;++y)
        for(x=0;x<=maxX;++x)
        {
            int code=cellCodeGrid[x][y]; if(code<0) code=code+256;
            // Codes of 100 or more move to boardMap when the first cellFieldCols-1 entries of
            // their cellGrid row are all zero.
            if(code>=100)
            {
                int movable=1;
                for(c=0;c<cellFieldCols-1;++c)
                if(cellGrid[toUnsigned(cellCodeGrid[x][y])-100][c]!=0) movable=0;
                if(movable!=0) { boardMap[x][y]=cellCodeGrid[x][y]; cellCodeGrid[x][y]=0; }
            }
        }

        for(y=0;y<=maxY;++y)
        for(x=0;x<=maxX;++x)
        { a=blockMap[x][y]; if(a<0) a+=256; b=baseTerrain[x][y]; if(b<0) b+=256;
            // Values of ownerThreshold (162) or more are reduced by 162, for example 170 becomes
            // 8. They are copied to the four orthogonal neighbours holding an ordinary wall
            // (1..161): vertical neighbours get blockMap, horizontal ones get baseTerrain.
            if(a>=ownerThreshold||b>=ownerThreshold)
            {
                if(a>=ownerThreshold) a-=ownerThreshold; if(b>=ownerThreshold) b-=ownerThreshold;
                for(c=y-1;c<=y+1;++c)
                for(d=x-1;d<=x+1;++d)
                if((d!=x||c!=y)&&(d==x||c==y)&&(d>=0&&d<=maxX&&c>=0&&c<=maxY&&(toUnsigned(blockMap[d][c])>0&&toUnsigned(blockMap[d][c])<ownerThreshold||toUnsigned(baseTerrain[d][c])>0&&toUnsigned(baseTerrain[d][c])<ownerThreshold))) if(d==x) blockMap[d][c]=(byte)a; else baseTerrain[d][c]=(byte)b;
            }
        }

        // The player spawns at the centre of cell (byte 8, byte 9). Byte 10 is read unsigned and
        // doubled, so 45 becomes 90.
        spawnUnit(1,iStream[8]*64+32,iStream[9]*64+32,toUnsigned(iStream[10])*2,0);
    }

    final void reset()
    {
        if(!isLoaded && GameState.level!=loadedLevel)
        {
            palettes=null; spriteMask=null; paletteCache=null; skyPixels=null;
            try{Thread.sleep(33L);}catch(Exception e1){}
        }
        levelSelectIndex=0;
        spriteIndex2=-1;
        windDir=0;
        exitOpen=false;
        loadingScreen=true;
        fullRedraw=true;
        gameOver=false;
        scoreShown=false;
        optionsChanged=true;
        endRequested=false;
        alternate=false;
        finishRequested=false;
        victory=false;
        exitReached=false;
        levelReady=false;
        menuOpen=false;
        pendingCount=0;
        frameCounter=0;
        timerStart=0L;
        bannerImage=null;

        for(int k=0; k<reg.length; k++) reg[k]=false;
        currentSlot=0;
        slotCount=0;
        for(int k=0; k<playerStats.length; k++) { playerStats[k][0]=0; playerStats[k][1]=0; }
        playerStats[currentSlot][0]=1; playerStats[currentSlot][1]=50; coinCount=0;

        updateFlags();

        // loadingScreen is always true here. serviceRepaints draws the loading screen before the
        // heavy loading starts.
        if(loadingScreen)
        {
            drawLoading=true;
            repaint(); serviceRepaints();
        }

        buildSinTable();
        loadCityTable();
        if(!inSubMenu||isLoaded) loadOverlayImages();

        // >> binds looser than -, so this centres the view: (screenHeight-viewHeight)/2.
        viewportY=screenHeight-viewHeight >> 1;
        if(stringArray!=null&&stringArray[17]!=null&&stringArray[18]!=null&&stringArray[17][3]>0)
        {
            viewHeight=screenHeight-stringArray[17][3]-stringArray[18][3];
            viewportY=stringArray[17][3];
        }
        initLayout();

        loadCcTable();

        loadCuTable();

        loadMuTable();

        heightOffset=lastRow;
        cellGrid=null;
        loadCwTable();

        // Every level grid is cleared before loadLevel. It allocates some layers only
        // conditionally and then tests them for null, so a grid left from the previous level would
        // otherwise be reused.
        blockMap=null; baseTerrain=null; floorLevels=null; ceilMap=null;
        colorGrid=null; ceilHeightMap=null; cellCodeGrid=null; boardMap=null;
        auxMap=null; objectMap=null; unitData=null;
        loadLevel();

        loadSky();

        layoutBoard();

        // palettes and spriteMask are null only on first load or after a level change, so
        // reloading the same level skips these steps.
        if(palettes==null)
        markVisibleTiles();

        loadTileImages();

        if(spriteMask==null)
        computeVisibleEntries();

        loadSprites();

        collectRegions();
        collectChains();
        updateFlags();
        updateTerrainCells();
        // A non-positive contentHeight is replaced by screenWidth, so the loop below has a real
        // target.
        if(contentHeight<=0) { progressSteps=0; contentHeight=screenWidth; }
        while(progressSteps<contentHeight) updateProgress();
        recomputeLimits();
        countTargets();
        eventTime=System.currentTimeMillis()+999L;
        loadedLevel=GameState.level; fullRedraw=true; levelComplete=false;
        levelReady=true;
        messageLines=null;
        spawnAt(0,true,GameState.level);
    }

    private static final void updateBounce()
    {
        int threshold=4,maxOffset=6;
        int dist=Math.abs(lastUnitX-unitData[1][playerIndex]),distY=Math.abs(lastUnitY-unitData[2][playerIndex]);
        if(dist<distY) dist=distY;
        // Step is |bounceSpeed|*3*dist/64, clamped to 1..6 and signed like bounceSpeed. Speed 2
        // with dist 40 gives 3.
        int step=Math.abs(bounceSpeed)*(maxOffset>>1)*dist >> 6;
        if(step<1) step=1; if(step>maxOffset) step=maxOffset; if(bounceSpeed<0) step=-step;
        // The offset moves only past a 4-unit distance. It bounces between 0 and 6 by flipping the
        // sign of bounceSpeed.
        if(dist>threshold) { verticalOffset+=step; if(verticalOffset<0) { verticalOffset=0; bounceSpeed=Math.abs(bounceSpeed); }
            if(verticalOffset>maxOffset) { verticalOffset=maxOffset; bounceSpeed=-Math.abs(bounceSpeed); }
        }

        lastUnitX=unitData[1][playerIndex]; lastUnitY=unitData[2][playerIndex];
    }

    private static final int adjustHeight(int x,int y) {
        // Hot cells move away from 1: a value of 1 or less drops by 1, anything higher rises by 1.
        if(!isHot(x,y)) return colorGrid[x][y];
        else if(colorGrid[x][y]<=1) return colorGrid[x][y]-1;
        else return colorGrid[x][y]+1;
    }

    private final void resetRenderer()
    {
        bannerImage=null; menuOpen=false; menuVisible=false; screenTop=0;
        if(!isLoaded) overlayImages=null;
        if(optionsChanged) flushState();
        // The level goes back to 0 only when resetOnExit is set and keepLevel is not.
        if(!Display2.keepLevel&&resetOnExit) {idle=false; GameState.level=0;}

        if(this.menu==null)
        this.menu=new Display2(this);
        else Display2.attach(this);
        inSubMenu=true;
        this.menu.start();
    }

    private static final void wobbleAngle(int v)
    {
        // h is at least 1, so % never divides by zero. Java's remainder keeps the sign, so the
        // change lies in -(h-1)..h-1. That is under 8, so one ±360 correction wraps the angle into
        // 0..359.
        int h=8-Math.abs(unitData[0][v]);
        if(h<1) h=1;
        if(GameHost.instance.randomPercent()<75) unitData[9][v]+=GameHost.instance.random.nextInt()%h;
        if(unitData[9][v]<0) unitData[9][v]+=360;
        if(unitData[9][v]>=360) unitData[9][v]-=360;
    }
}
