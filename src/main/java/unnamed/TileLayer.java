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
    public Graphics2 bufferImage;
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

	/**
	 * Builds a blank 64x64 map of tile id 0. Setting loaded stops later loadTiles calls from
	 * overwriting it.
	 */
	public TileLayer(Bitmap image)
	{
        this.tileSet = image;
        this.tileWidth = 64;
        this.tileHeight = 64;
    	this.tileData = new byte[64 * 64];
        for ( int i = 0 ; i < tileData.length ; i++ )
        	tileData[i] = 0;
        this.attributes = null;
        this.loaded = true;
    }

   /**
    * 表示領域の設定
    */
	public final void setViewport(int x, int w, int h)
	{
		// The buffer is rebuilt here only after init has run and the size has changed. Before
		// init, only the values are stored, and init creates the buffer from them.
		if (initialized && (viewWidth != w || viewHeight != h))
		{
			buffer = null;
			//表示領域のサイズ変更に応じて描画領域を更新し、再描画する。
			buffer = Factory.newImage(w, h);
			bufferImage = buffer.getGraphics();
			dirty = true;
		}
		viewX = x;
		viewWidth = w;
		viewHeight = h;
		dirty = true;
	}

    /**
	 * タイルデータの読み込み
	 * @param resid	リソースID
	 */
	private boolean loadTiles(int resid)
    {
        // Returns false and reads nothing if tiles were already loaded.
        System.gc();
        if (loaded)
		{
			return false;
		}

		DataInputStream dis = null;
		try
		{
            dis = new DataInputStream(new ResourceStream(resid));

            // 先頭バイトを読み飛ばす
			dis.readUnsignedByte();
			int w = dis.readUnsignedByte();
			int h = dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			tileWidth  = w;
			tileHeight = h;
		
			System.gc();
            
			// タイルIDの読み込み
            byte[] data_1 = new byte[w * h];
            for (int i = 0; i < (w * h); i++)
            {
                data_1[i] = dis.readByte();
            }
			// tileData is replaced only after every id has been read. A short stream leaves the
			// previous array in place.
			tileData = data_1;
        
			int numAttributes = dis.readUnsignedByte();
			// A zero count leaves attributes as it was, usually null.
			if(numAttributes > 0)
			{
				short data_a[] = new short[numAttributes * 3];
				for (int i = 0; i < data_a.length; i++)
				{
					data_a[i] = (short)dis.readShort();
				}
				attributes = data_a;
			}
	        
			int numAttributes2 = dis.readUnsignedByte();
			if(numAttributes2 > 0)
			{
				short data_b[] = new short[numAttributes2 * 3];
				for (int i = 0; i < data_b.length; i++)
				{
					data_b[i] = (short)dis.readShort();
				}
				bankAttributes = data_b;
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
		// Set even after an IOException, so a failed read is never retried and the method still
		// returns true.
		loaded = true;

		return true;
    }

   /**
    * タイルを格子状に並べる
    */
	public final void drawTiles(Graphics2 context, int x, int y,
		int sx, int sy, int width, int height, boolean line)
	{
		int leftcut = 0, rightcut = 0;
		int upcut = 0, downcut = 0;
		if (frozen)
		{
			line  = false;
		}

		// Tiles are 16 pixels wide and 8 tall. x and y are pixel positions in the map, and midleft
		// and midup are the sizes of the partial first column and row. Example: with x=37 and
		// width=100, marginx=5 and midleft=11. That leaves rest=89, giving leftcut=5 full tiles
		// and rightcut=9 pixels.
		int marginx = x % 16;
		int marginy = y % 8;
		int midleft = 0;
		if (marginx > 0)
		{
			midleft = 16 - marginx;
		}
		int midup = 0;
		if (marginy > 0)
		{
			midup = 8 - marginy;
		}
		// If the whole area fits inside the partial tile, it is clamped and no full or right-edge
		// tiles are drawn.
		if (midleft > width)
		{
			midleft = width;
		}
		else
		{
			int rest = width - midleft;
			leftcut = rest / 16;
			rightcut = rest % 16;
		}
		if (midup > height)
		{
			midup = height;
		}
		else
		{
			int rest = height - midup;
			upcut = rest / 8;
			downcut = rest % 8;
		}
		int tileIndex;
		// This is the row-major index of the top-left tile. sourceId remembers the start of the
		// row so that each row can restart from it.
		int sourceId = tileIndex = (y / 8) * tileWidth + x / 16;

		// 横位置・縦位置の指定
		int tx = sx;
		int ty = sy;

		// タイルID選択範囲
		int limit = tileData.length - 1;
		byte[] data = tileData;
		Bitmap plain = tileSet;
		Bitmap shaded = TileRenderer.shadeImage(tileSet, line);

		if (midup > 0)
		{
			if (midleft > 0)
			{
				// 縦方向切れ端&横方向切れ端のタイル
				if (tileIndex >= 0)
				{
					if (tileIndex > limit)
					{
						return;
					}
					// The value 0xFF marks an empty cell. The low 3 bits give the column and the
					// rest give the row in the tileset. Example: pic=26 gives i=2 and j=3, so the
					// source point is (32,24).
					int pic = data[tileIndex++] & 0xFF;
					if (pic != 0xFF)
					{
						int i = (pic & 0x7);
						int j = (pic >> 3);
						Bitmap tiles = shaded;
						// When animated is set, the four chips with i and j of 0 or 1 come from
						// the unshaded tileset.
						if (i <= 1 && j <= 1 && animated)
						{
							tiles = plain;
						}
						context.drawRegion(tiles, (i << 4) + marginx, (j << 3) + marginy, midleft, midup, 0, sx, sy, 20);
					}
				}
				tx = sx + midleft;
			}

			// 縦方向切れ端のタイル
			for (int horiz = 0; horiz < leftcut; horiz++)
			{
				if (tileIndex >= 0)
				{
					if (tileIndex > limit)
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
						context.drawRegion(tiles, i << 4, (j << 3) + marginy, 16, midup, 0, tx, sy, 20);
					}
				}
				tx += 16;
			}
				
			// 右端&縦方向切れ端のタイル
			if (rightcut > 0 && tileIndex >= 0)
			{
				if (tileIndex > limit)
				{
					return;
				}
				// The index is not advanced because the row ends here. The next row is recomputed
				// from sourceId.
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
					context.drawRegion(tiles, i << 4, (j << 3) + marginy, rightcut, midup, 0, tx, sy, 20);
				}
			}
			ty = sy + midup;
			// Moves sourceId down one map row, tileWidth entries ahead.
			tileIndex = sourceId += tileWidth;
		}

		for (int row = 0; row < upcut; row++)
		{
			tx = sx;
			if (midleft > 0)
			{
				// 横方向切れ端のタイル
				if (tileIndex >= 0)
				{
					if (tileIndex > limit)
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
						context.drawRegion(tiles, (i << 4) + marginx, j << 3, midleft, 8, 0, sx, ty, 20);
					}
				}
				tx = sx + midleft;
			}

			for (int horiz = 0; horiz < leftcut; horiz++)
			{
				if (tileIndex >= 0)
				{
					if (tileIndex > limit)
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
			if (rightcut > 0 && tileIndex >= 0)
			{
				if (tileIndex > limit)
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
					context.drawRegion(tiles, i << 4, j << 3, rightcut, 8, 0, tx, ty, 20);
				}
			}
			ty += 8;
			tileIndex = sourceId += tileWidth;
		}

		if (downcut > 0)
		{
			tx = sx;
			if (midleft > 0)
			{
				// 下端&横方向切れ端のタイル
				if (tileIndex >= 0)
				{
					if (tileIndex > limit)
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
						context.drawRegion(tiles, (i << 4) + marginx, j << 3, midleft, downcut, 0, sx, ty, 20);
					}
				}
				tx = sx + midleft;
			}
			
			for (int horiz = 0; horiz < leftcut; horiz++)
			{
				if (tileIndex >= 0)
				{
					if (tileIndex > limit)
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
						context.drawRegion(tiles, i << 4, j << 3, 16, downcut, 0, tx, ty, 20);
					}
				}
				tx += 16;
			}

			// 右端下端のタイル
			if (rightcut > 0 && tileIndex >= 0)
			{
				if (tileIndex > limit)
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
					context.drawRegion(tiles, i << 4, j << 3, rightcut, downcut, 0, tx, ty, 20);
				}
			}
		}
	}

   /**
    * 初期化処理
    */
    public final void init()
    {
        // Runs only once, until initialized is cleared. With a zero or negative view size, no
        // buffer is created.
        if (!initialized)
        {
            if (viewWidth > 0 && viewHeight > 0)
            {
                //描画領域の生成、保持
                Bitmap buf = Factory.newImage(viewWidth, viewHeight);
                buffer = buf;
                bufferImage = buf.getGraphics();
            }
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
	public final int drawHorizontalWrap(Graphics2 g, int ox, int right, int leftcut, int count, int line, int oy, boolean select)
	{
        // The buffer is used as a ring. right is the column of the wrap seam and count is the
        // signed number of pixels scrolled. The returned seam is brought back into the view width.
        // Each strip is drawn in two calls split at leftcut rows, so the vertical seam is kept as
        // well.
        int width = viewWidth;
        int height = viewHeight;
        int viewRight = right + count;
        if (frozen)
        {
            select  = false;
        }
        if (count > 0)
        { // 右方向スクロール
            ox += width - count;
            // Example: with width 240, right 230 and count 20, viewRight is 250. Then 10 pixels
            // are drawn at column 230 and 10 at column 0, and 10 is returned.
            if (viewRight > width)
            {
                drawTiles(g, ox, oy, right, leftcut, width - right, height - leftcut, select);
                drawTiles(g, ox, oy + height - leftcut, right, 0, width - right, leftcut, select);
                ox += width - right;
                drawTiles(g, ox, oy, 0, leftcut, viewRight - width, height - leftcut, select);
                drawTiles(g, ox, oy + height - leftcut, 0, 0, viewRight - width, leftcut, select);
                viewRight -= width;
            }
            else
            {
                drawTiles(g, ox, oy, right, leftcut, count, height - leftcut, select);
                drawTiles(g, ox, oy + height - leftcut, right, 0, count, leftcut, select);
            }
        }
        else if (count < 0)
        {  // 左方向スクロール
            // For leftward scrolling the seam goes below zero, so the strip is split and viewRight
            // is brought back by adding width.
            if (viewRight < 0)
            {
                ox = line - right;
                drawTiles(g, ox, oy, 0, leftcut, right, height - leftcut, select);
                drawTiles(g, ox, oy + height - leftcut, 0, 0, right, leftcut, select);
                ox += viewRight;
                drawTiles(g, ox, oy, width + viewRight, leftcut, -viewRight, height - leftcut, select);
                drawTiles(g, ox, oy + height - leftcut, width + viewRight, 0, -viewRight, leftcut, select);
                viewRight += width;
            }
            else
            {
                drawTiles(g, ox, oy, viewRight, leftcut, -count, height - leftcut, select);
                drawTiles(g, ox, oy + height - leftcut, viewRight, 0, -count, leftcut, select);
            }
        }
        return viewRight;
	}

    /**
     * 垂直にタイルをスクロール描画
     */
	public final int drawVerticalWrap(Graphics2 g, int oy, int bottom, int count, int line, int ox, int leftcut, boolean select)
	{
        int width = viewWidth;
        int height = viewHeight;
        // Same ring scheme as drawHorizontalWrap, swapping rows and columns. Here leftcut is the
        // horizontal seam, which splits each strip into two calls.
        int viewBottom = bottom + count;
        if (frozen)
        {
            select  = false;
        }
        if (count > 0)
        { // 下方向スクロール
            oy += height - count;
            if (viewBottom > height)
            {
                drawTiles(g, ox, oy, leftcut, bottom, width - leftcut, height - bottom, select);
                drawTiles(g, ox + width - leftcut, oy, 0, bottom, leftcut, height - bottom, select);
                oy += height - bottom;
                drawTiles(g, ox, oy, leftcut, 0, width - leftcut, viewBottom - height, select);
                drawTiles(g, ox + width - leftcut, oy, 0, 0, leftcut, viewBottom - height, select);
                viewBottom -= height;
            }
            else
            {
                drawTiles(g, ox, oy, leftcut, bottom, width - leftcut, count, select);
                drawTiles(g, ox + width - leftcut, oy, 0, bottom, leftcut, count, select);
            }
        }
        else if (count < 0)
        {  // 上方向スクロール
            if (viewBottom < 0)
            {
                oy = line - bottom;
                drawTiles(g, ox, oy, leftcut, 0, width - leftcut, bottom, select);
                drawTiles(g, ox + width - leftcut, oy, 0, 0, leftcut, bottom, select);
                
                oy += viewBottom;
                drawTiles(g, ox, oy, leftcut, height + viewBottom, width - leftcut, -viewBottom, select);
                drawTiles(g, ox + width - leftcut, oy, 0, height + viewBottom, leftcut, -viewBottom, select);
                viewBottom += height;
            }
            else
            {
                drawTiles(g, ox, oy, leftcut, viewBottom, width - leftcut, -count, select);
                drawTiles(g, ox + width - leftcut, oy, 0, viewBottom, leftcut, -count, select);
            }
        }
        return viewBottom;
	}
}
