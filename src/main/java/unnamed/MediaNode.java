/*
 * Wraps sound bytes in a small node chain. The public constructor stores the data in a leaf node
 * and labels it with a MIME type guessed from the first byte. Both are reached as
 * next.parent.child and next.parent.mimeType.
 */
package unnamed;

import javax.microedition.media.Player;

public final class MediaNode {
    public byte[] data;
    public MediaNode parent;
    public MediaNode child;
    public Player player;
    public String mimeType;
    public MediaNode next;
    public int id;

    /**
     * Kind 2 gets an empty MIME string and a kind-0 child, and kind 1 gets a kind-2 parent; other
     * kinds leave every field unset.
     */
    private MediaNode(int type) {
        switch(type) {
            case 1:
                this.parent = new MediaNode(2);
                break;
            case 2:
                this.mimeType = new String();
                this.child = new MediaNode(0);
        }
    }

    private MediaNode(MediaNode payload, String contentType) {
        this.parent = new MediaNode(2);
        this.parent = new MediaNode(2);
        this.parent.mimeType = contentType;
        this.parent.child = payload;
    }

    public MediaNode(byte[] data, int soundId) {
        this.id = soundId;
        MediaNode payload = new MediaNode(0);
        payload.data = data;
        String contentType = new String("Undefined");
        // Detect the audio format from the first byte of the data
        switch(data[0]) {
            // Unknown first bytes keep the "Undefined" label; empty data throws here.
            case -1:
            case 73:
                contentType = "audio/mpeg";
                break;
            case 35:
                contentType = "audio/amr";
                break;
            case 77:
                contentType = "audio/midi";
                break;
            case 82:
                contentType = "audio/x-wav";
                break;
            default:
                break;
        }

        this.next = new MediaNode(payload, contentType);
    }
}
