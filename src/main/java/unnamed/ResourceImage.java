package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 画像ファイルから読み込まれたイメージ。
 */
public final class ResourceImage extends Drawable
{

    public ResourceImage() { }

    /**
     * ResourceImageを作成する。
     *
     * @param fileName このイメージを作成するのに使う、イメージのパス
     */
    public ResourceImage(ShortArrayKey fileName)
    {
        String path = new String(GameSystem.toJavaString(fileName));
        // The path is made absolute because Image.createImage resolves resource names from the
        // root.
        if(path.charAt(0) != '/')
        {
            path = '/' + path;
        }
        // If loading fails, image stays null and originX and originY keep their default values.
        try
        {
            this.image = Image.createImage(path);
        }
        catch (Exception e)
        {
        }
        Image loaded = this.image;
        if (loaded != null)
        {
            // originX and originY hold the image's width and height.
            super.originX = (short) loaded.getWidth();
            originY = (short) loaded.getHeight();
        }
    }
    
    /**
     * ピクセルの配列を取得する。
     * @param dst 結果の書き込み先 (サイズは scanlength * height 以上であること)
     * @param scanlength 横方向のスキャンのステップ
     * @param width 幅
     * @param height 高さ
     */
    public final void getPixels(int[] dst, int scanlength, int width, int height)
    {
        // Reads from the top-left corner. The dst array must have room for scanlength*height
        // entries.
        image.getRGB(dst, 0, scanlength, 0, 0, width, height);
    }

    /**
     * LCDUIImageを取得する。
     *
     * @return イメージ
     */
    public final Image getImage()
    {
        return image;
    }
    
    /** イメージ。 */
    public Image image;
}
