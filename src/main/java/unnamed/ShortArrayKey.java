/*
 * Wraps a short array as a key that is compared and hashed by its first GameSystem.shortLength
 * entries; both constructors hand the array and a length to GameSystem.setShortText.
 */
package unnamed;

/**
 * short配列のキー
 */
public final class ShortArrayKey
{
    /**
     * ShortArrayKeyを作成する
     */
    public ShortArrayKey() 
    {
        // The default key starts from a one-entry zero array with length 0.
        GameSystem.setShortText(new short[] {0}, 0, this);
    }
    /**
     * ShortArrayKey作成する
     * @param str 値
     */
    public ShortArrayKey(short[] str)
    {
        int len;
        len = GameSystem.shortLength(str);
        GameSystem.setShortText(str, len, this);
    }

    /**
     * ShortArrayKeyが一致するかを比較
     *
     * @param obj 比較対象
     */
    public final boolean equals(Object obj)
    {
        boolean result = false;
        if(obj instanceof ShortArrayKey)
        {
            ShortArrayKey other = (ShortArrayKey) obj;
            int len1 = GameSystem.shortLength(this.values);
            int len2 = GameSystem.shortLength(other.values);
            // Entries past the length are ignored, so arrays that differ only there compare equal.
            if( len1 == len2)
            {
                result = true;
                short[] str1 = this.values;
                short[] str2 = other.values;
                for(int i=0; i<len1; i++)
                {
                    if(str1[i] != str2[i])
                    {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
    /**
     * ハッシュ値を計算する
     */
    public final int hashCode()
    {
        int result = 0;
        // Like equals, only the first len entries count, so equal keys give equal hashes.
        int len = GameSystem.shortLength(this.values);
        for(int i=0; i<len; i++)
        {
            // A 31-based polynomial that wraps on overflow; {1, 2} gives 1*31+2 = 33.
            result = result * 31 + this.values[i];
        }
        return result;
    }
    /** キーの値*/
    public short[] values;

}
