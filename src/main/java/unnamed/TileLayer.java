/*
 * Holds a tile map read from a resource and draws parts of it from a tile sheet of 16x8-pixel
 * tiles laid out eight per row. loadTiles reads the map size, row-major tile ids and two optional
 * sets of three-short attribute records. drawTiles turns a pixel rectangle of the map into
 * drawRegion calls, handling partial tiles at every edge. setViewport records the view size and
 * init builds the off-screen buffer from it; after init, setViewport rebuilds the buffer on a size
 * change, while drawHorizontalWrap and drawVerticalWrap fill only the strips a scroll exposes,
 * treating the buffer as a ring.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * タイルマップ
 */
public final class TileLayer  
{
    /** 表示領域のバッファ */
    public Bitmap buffer;
    /** バッファへの描画に使うGraphics2 */
    public Graphics2 bufferGraphics;
    /** 初期化したかどうか */
    public boolean initialized;
    /** 再描画が必要かどうか */
    public boolean dirty;
    /** マップの横・縦のタイル数 */
    public int tileWidth, tileHeight;
    /** スクロール座標(固定小数点) */
    public int scrollXFixed, scrollYFixed;
    /** スクロール座標(画素単位) */
    public int scrollX, scrollY;
    /** セル座標 */
    public int cellX, cellY;
    /** マップチップイメージ */
    private Bitmap tileSet, sourceSet;
    /** マップチップインデックスデータ */
    public byte[] tileData;
    /** 属性データ(3要素単位) */
    public short[] attributes;
    /** 属性データ(3要素単位) */
    public short bankAttributes[];
    /** trueのとき左上2x2のチップを加工前の画像で描画する */
    public boolean animated;
    /** trueのとき描画フラグを無効にする */
    public boolean frozen;
    /** 表示領域の座標, サイズ */
    public int viewX, viewWidth, viewHeight;
    /** 関連するレイヤ */
    public TileLayer linkedLayer;
    /** タイルデータを読み込み済みかどうか */
    private boolean loaded = false;

	/**
	 * Leaves tileData null, and drawTiles reads its length, so tile data must be set before
	 * drawing.
	 */
	public TileLayer()
	{
		tileSet = null;
		viewX = viewWidth = viewHeight = 0;
		attributes = null;
	}

	/**
	 * Tiles are loaded before the image is set. sourceSet is still null at this point, so any
	 * non-null image clears the shaded cache.
	 */
	public TileLayer(int tileDefId, Bitmap image)
	{
		tileSet = null;
		viewX = viewWidth = viewHeight = 0;
		attributes = null;

		// A new instance is not yet loaded, so this call always reads the resource.
		loadTiles(tileDefId);
		if (image != null)
		{
			if (sourceSet != image)
			{
				TileRenderer.clearShadedCache();
			}
			sourceSet = image;
			tileSet = image;
		}
	}

	public TileLayer(Bitmap image)
	{
        // Builds a blank 64x64 map; id 0 is not the empty marker 0xFF, so every cell draws the
        // sheet's top-left tile.
        this.tileSet = image;
        this.tileWidth = 64;
        this.tileHeight = 64;
    	this.tileData = new byte[64 * 64];
        for ( int i = 0 ; i < tileData.length ; i++ )
        	tileData[i] = 0;
        this.attributes = null;
        // Marking it loaded keeps loadTiles from replacing this map.
        this.loaded = true;
    }

   /**
    * 表示領域の設定
    */
	public final void setViewport(int x, int w, int h)
	{
		// Before init, only the sizes are stored and init allocates the buffer; afterwards a new
		// buffer is made only when width or height changes.
		if (initialized && (viewWidth != w || viewHeight != h))
		{
			buffer = null;
			//表示領域のサイズ変更に応じて描画領域を更新し、再描画する。
			buffer = Factory.newImage(w, h);
			bufferGraphics = buffer.getGraphics();
			dirty = true;
		}
		viewX = x;
		viewWidth = w;
		viewHeight = h;
		// dirty is set even when nothing changed, so every call forces a redraw.
		dirty = true;
	}

    /**
	 * タイルデータの読み込み
	 * @param resourceId	リソースID
	 */
	private boolean loadTiles(int resourceId)
    {
        System.gc();
        // Once loaded, later calls return false without touching the stream.
        if (loaded)
		{
			return false;
		}

		DataInputStream dis = null;
		try
		{
            dis = new DataInputStream(new ResourceStream(resourceId));

            // 先頭バイトを読み飛ばす
			dis.readUnsignedByte();
			// The header is five unsigned bytes: one skipped, width, height, two more skipped, so
			// a map is at most 255 by 255 tiles.
			int w = dis.readUnsignedByte();
			int h = dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			tileWidth  = w;
			tileHeight = h;
		
			System.gc();
            
			// タイルIDの読み込み
            byte[] ids = new byte[w * h];
            // Ids are read as signed bytes in row-major order; drawTiles masks them with 0xFF.
            for (int i = 0; i < (w * h); i++)
            {
                ids[i] = dis.readByte();
            }
			tileData = ids;
        
			// A record count follows, each record three shorts: a count of 2 reads 6 shorts, and 0
			// leaves attributes unchanged.
			int numAttributes = dis.readUnsignedByte();
			if(numAttributes > 0)
			{
				short attrs[] = new short[numAttributes * 3];
				for (int i = 0; i < attrs.length; i++)
				{
					attrs[i] = dis.readShort();
				}
				attributes = attrs;
			}
	        
			// Bank attributes use the same count-then-triples layout.
			int numBankAttributes = dis.readUnsignedByte();
			if(numBankAttributes > 0)
			{
				short bankAttrs[] = new short[numBankAttributes * 3];
				for (int i = 0; i < bankAttrs.length; i++)
				{
					bankAttrs[i] = dis.readShort();
				}
				bankAttributes = bankAttrs;
			}

		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if(dis != null)
				{
					dis.close();
				}
			}
			catch(Exception e)
			{
			}
		}
	
		/*ゴミ回収*/
		System.gc();
		// Reached after a read error too, so a partial read still marks the layer loaded and
		// returns true.
		loaded = true;

		return true;
    }

   /**
    * タイルを格子状に並べる
    */
	public final void drawTiles(Graphics2 context, int x, int y,
		int sx, int sy, int width, int height, boolean shade)
	{
		int fullColumns = 0, rightWidth = 0;
		int fullRows = 0, bottomHeight = 0;
		// A frozen layer always draws unshaded.
		if (frozen)
		{
			shade  = false;
		}

		// Tiles are 16 pixels wide and 8 tall. x and y are pixel positions in the map, and leftWidth
		// and topHeight are the sizes of the partial first column and row. Example: with x=37 and
		// width=100, marginx=5 and leftWidth=11. That leaves rest=89, giving fullColumns=5 full tiles
		// and rightWidth=9 pixels.
		int marginx = x % 16;
		int marginy = y % 8;
		int leftWidth = 0;
		if (marginx > 0)
		{
			leftWidth = 16 - marginx;
		}
		int topHeight = 0;
		if (marginy > 0)
		{
			topHeight = 8 - marginy;
		}
		if (leftWidth > width)
		{
			leftWidth = width;
		}
		else
		{
			int rest = width - leftWidth;
			fullColumns = rest / 16;
			rightWidth = rest % 16;
		}
		if (topHeight > height)
		{
			topHeight = height;
		}
		else
		{
			int rest = height - topHeight;
			fullRows = rest / 8;
			bottomHeight = rest % 8;
		}
		int tileIndex;
		// This is the row-major index of the top-left tile. rowStart remembers the start of the
		// row so that each row can restart from it.
		int rowStart = tileIndex = (y / 8) * tileWidth + x / 16;

		// 横位置・縦位置の指定
		int tx = sx;
		int ty = sy;

		// タイルID選択範囲
		int lastIndex = tileData.length - 1;
		// A negative index skips its cell without advancing, while an index past lastIndex ends
		// the whole call, leaving later cells undrawn.
		byte[] data = tileData;
		Bitmap plain = tileSet;
		// Most tiles come from the image shadeImage returns; plain keeps the unshaded sheet for
		// the animated corner.
		Bitmap shaded = TileRenderer.shadeImage(tileSet, shade);

		if (topHeight > 0)
		{
			if (leftWidth > 0)
			{
				// 縦方向切れ端&横方向切れ端のタイル
				if (tileIndex >= 0)
				{
					if (tileIndex > lastIndex)
					{
						return;
					}
					// 0xFF marks an empty cell. Otherwise the low three bits give the sheet column
					// and the rest the row: id 19 gives i=3, j=2, source (48, 16), shifted by the
					// margins for the clipped part.
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						// With animated set, ids 0, 1, 8 and 9 (the sheet's top-left 2x2) are
						// drawn from the plain image.
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						context.drawRegion(tiles, (i << 4) + marginx, (j << 3) + marginy, leftWidth, topHeight, 0, sx, sy, 20);
					}
				}
				tx = sx + leftWidth;
			}

			// 縦方向切れ端のタイル
			for (int horiz = 0; horiz < fullColumns; horiz++)
			{
				if (tileIndex >= 0)
				{
					if (tileIndex > lastIndex)
					{
						return;
					}
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						// Full columns of the partial top row start marginy pixels into the tile.
						context.drawRegion(tiles, i << 4, (j << 3) + marginy, 16, topHeight, 0, tx, sy, 20);
					}
				}
				tx += 16;
			}
				
			// 右端&縦方向切れ端のタイル
			if (rightWidth > 0 && tileIndex >= 0)
			{
				if (tileIndex > lastIndex)
				{
					return;
				}
				// The index is not advanced because the row ends here. The next row is recomputed
				// from rowStart.
				int pic = data[tileIndex] & 0xFF;
				if (pic != 0xFF)
				{
					int i = (pic & 0x7);
					int j = (pic >> 3);
					Bitmap tiles = shaded;
					if (i <= 1 && j <= 1 && animated)
					{
						tiles = plain;
					}
					context.drawRegion(tiles, i << 4, (j << 3) + marginy, rightWidth, topHeight, 0, tx, sy, 20);
				}
			}
			ty = sy + topHeight;
			// Moves rowStart down one map row, tileWidth entries ahead.
			tileIndex = rowStart += tileWidth;
		}

		// Full rows draw whole 8-pixel heights; only the first column is offset by marginx.
		for (int row = 0; row < fullRows; row++)
		{
			tx = sx;
			if (leftWidth > 0)
			{
				// 横方向切れ端のタイル
				if (tileIndex >= 0)
				{
					if (tileIndex > lastIndex)
					{
						return;
					}
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						context.drawRegion(tiles, (i << 4) + marginx, j << 3, leftWidth, 8, 0, sx, ty, 20);
					}
				}
				tx = sx + leftWidth;
			}

			for (int horiz = 0; horiz < fullColumns; horiz++)
			{
				if (tileIndex >= 0)
				{
					if (tileIndex > lastIndex)
					{
						return;
					}
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						context.drawRegion(tiles, i << 4, j << 3, 16, 8, 0, tx, ty, 20);
					}
				}
				tx += 16;
			}

			// 右端のタイル
			if (rightWidth > 0 && tileIndex >= 0)
			{
				if (tileIndex > lastIndex)
				{
					return;
				}
				int pic = data[tileIndex] & 0xFF;
				if (pic != 0xFF)
				{
					int i = (pic & 0x7);
					int j = (pic >> 3);
					Bitmap tiles = shaded;
					if (i <= 1 && j <= 1 && animated)
					{
						tiles = plain;
					}
					context.drawRegion(tiles, i << 4, j << 3, rightWidth, 8, 0, tx, ty, 20);
				}
			}
			ty += 8;
			// Each row restarts from rowStart, so the index does not depend on how many cells the
			// row consumed.
			tileIndex = rowStart += tileWidth;
		}

		// The bottom partial row shows the top bottomHeight pixels of each tile.
		if (bottomHeight > 0)
		{
			tx = sx;
			if (leftWidth > 0)
			{
				// 下端&横方向切れ端のタイル
				if (tileIndex >= 0)
				{
					if (tileIndex > lastIndex)
					{
						return;
					}
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						context.drawRegion(tiles, (i << 4) + marginx, j << 3, leftWidth, bottomHeight, 0, sx, ty, 20);
					}
				}
				tx = sx + leftWidth;
			}
			
			for (int horiz = 0; horiz < fullColumns; horiz++)
			{
				if (tileIndex >= 0)
				{
					if (tileIndex > lastIndex)
					{
						return;
					}
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						context.drawRegion(tiles, i << 4, j << 3, 16, bottomHeight, 0, tx, ty, 20);
					}
				}
				tx += 16;
			}

			// 右端下端のタイル
			if (rightWidth > 0 && tileIndex >= 0)
			{
				if (tileIndex > lastIndex)
				{
					return;
				}
				int pic = data[tileIndex] & 0xFF;
				if (pic != 0xFF)
				{
					int i = (pic & 0x7);
					int j = (pic >> 3);
					Bitmap tiles = shaded;
					if (i <= 1 && j <= 1 && animated)
					{
						tiles = plain;
					}
					context.drawRegion(tiles, i << 4, j << 3, rightWidth, bottomHeight, 0, tx, ty, 20);
				}
			}
		}
	}

   /**
    * 初期化処理
    */
    public final void init()
    {
        // Runs only once; later calls do nothing, even if the viewport changed.
        if (!initialized)
        {
            // With a zero-sized view no buffer is made here; a later setViewport with a new size
            // creates it.
            if (viewWidth > 0 && viewHeight > 0)
            {
                //描画領域の生成、保持
                Bitmap buf = Factory.newImage(viewWidth, viewHeight);
                buffer = buf;
                bufferGraphics = buf.getGraphics();
            }
            // The shifts below treat scroll values as 16.16 fixed point: 0x28000 gives 2, and
            // negative values round down.
            dirty = true;
            
            //画像座標(固定小数点) を画素単位に変換、整数部分を取得
            scrollX = scrollXFixed >> 16;
            //画像座標(固定小数点) を画素単位に変換、整数部分を取得
            scrollY = scrollYFixed >> 16;
            
            cellX = 0;
            cellY = 0;
            
            initialized = true;
        }
    }

    /**
     * 水平にタイルをスクロール描画
     */
	public final int drawHorizontalWrap(Graphics2 g, int ox, int right, int seamY, int count, int line, int oy, boolean shade)
	{
        // The buffer is used as a ring. right is the column of the wrap seam and count is the
        // signed number of pixels scrolled. The returned seam is brought back into the view width.
        // Each strip is drawn in two calls split at seamY rows, so the vertical seam is kept as
        // well.
        int width = viewWidth;
        int height = viewHeight;
        int viewRight = right + count;
        if (frozen)
        {
            shade  = false;
        }
        // Scrolling right exposes count pixels at the right edge; ox moves to the map x of that
        // strip.
        if (count > 0)
        { // 右方向スクロール
            ox += width - count;
            // The strip passes the buffer's right edge: with width 240, right 200 and count 60, 40
            // pixels go to columns 200–239, 20 go to column 0 onward, and 20 is returned.
            if (viewRight > width)
            {
                drawTiles(g, ox, oy, right, seamY, width - right, height - seamY, shade);
                drawTiles(g, ox, oy + height - seamY, right, 0, width - right, seamY, shade);
                ox += width - right;
                drawTiles(g, ox, oy, 0, seamY, viewRight - width, height - seamY, shade);
                drawTiles(g, ox, oy + height - seamY, 0, 0, viewRight - width, seamY, shade);
                viewRight -= width;
            }
            else
            {
                // No wrap: count pixels are drawn starting at column right.
                drawTiles(g, ox, oy, right, seamY, count, height - seamY, shade);
                drawTiles(g, ox, oy + height - seamY, right, 0, count, seamY, shade);
            }
        }
        else if (count < 0)
        {  // 左方向スクロール
            // The strip passes the left edge: with width 240, right 10 and count -30, 10 pixels go
            // to columns 0–9 from map x line-10, 20 go to columns 220–239 from map x line-30, and
            // 220 is returned.
            if (viewRight < 0)
            {
                ox = line - right;
                drawTiles(g, ox, oy, 0, seamY, right, height - seamY, shade);
                drawTiles(g, ox, oy + height - seamY, 0, 0, right, seamY, shade);
                ox += viewRight;
                drawTiles(g, ox, oy, width + viewRight, seamY, -viewRight, height - seamY, shade);
                drawTiles(g, ox, oy + height - seamY, width + viewRight, 0, -viewRight, seamY, shade);
                viewRight += width;
            }
            else
            {
                // No wrap: -count pixels are drawn from the new seam at viewRight.
                drawTiles(g, ox, oy, viewRight, seamY, -count, height - seamY, shade);
                drawTiles(g, ox, oy + height - seamY, viewRight, 0, -count, seamY, shade);
            }
        }
        // A zero count draws nothing and returns right unchanged.
        return viewRight;
	}

    /**
     * 垂直にタイルをスクロール描画
     */
	public final int drawVerticalWrap(Graphics2 g, int oy, int bottom, int count, int line, int ox, int seamX, boolean shade)
	{
        int width = viewWidth;
        int height = viewHeight;
        // Same ring scheme as drawHorizontalWrap, swapping rows and columns. Here seamX is the
        // horizontal seam, which splits each strip into two calls.
        int viewBottom = bottom + count;
        if (frozen)
        {
            shade  = false;
        }
        if (count > 0)
        { // 下方向スクロール
            // Scrolling down exposes count rows at the bottom; oy moves to the map y of that
            // strip.
            oy += height - count;
            // Wraps past the bottom: with height 160, bottom 150 and count 20, rows 150–159 and
            // then rows from 0 get 10 rows each, and 10 is returned.
            if (viewBottom > height)
            {
                drawTiles(g, ox, oy, seamX, bottom, width - seamX, height - bottom, shade);
                drawTiles(g, ox + width - seamX, oy, 0, bottom, seamX, height - bottom, shade);
                oy += height - bottom;
                drawTiles(g, ox, oy, seamX, 0, width - seamX, viewBottom - height, shade);
                drawTiles(g, ox + width - seamX, oy, 0, 0, seamX, viewBottom - height, shade);
                viewBottom -= height;
            }
            else
            {
                // No wrap: count rows at row bottom, split at column seamX.
                drawTiles(g, ox, oy, seamX, bottom, width - seamX, count, shade);
                drawTiles(g, ox + width - seamX, oy, 0, bottom, seamX, count, shade);
            }
        }
        else if (count < 0)
        {  // 上方向スクロール
            // Wraps past the top: rows 0 to bottom-1 come from map y line-bottom, then -viewBottom
            // rows at the buffer's bottom come from above that, and the result is viewBottom +
            // height.
            if (viewBottom < 0)
            {
                oy = line - bottom;
                drawTiles(g, ox, oy, seamX, 0, width - seamX, bottom, shade);
                drawTiles(g, ox + width - seamX, oy, 0, 0, seamX, bottom, shade);
                
                oy += viewBottom;
                drawTiles(g, ox, oy, seamX, height + viewBottom, width - seamX, -viewBottom, shade);
                drawTiles(g, ox + width - seamX, oy, 0, height + viewBottom, seamX, -viewBottom, shade);
                viewBottom += height;
            }
            else
            {
                // No wrap: -count rows are drawn from the new seam at viewBottom.
                drawTiles(g, ox, oy, seamX, viewBottom, width - seamX, -count, shade);
                drawTiles(g, ox + width - seamX, oy, 0, viewBottom, seamX, -count, shade);
            }
        }
        // A zero count draws nothing and returns bottom unchanged.
        return viewBottom;
	}
}
