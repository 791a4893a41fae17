/**
 * Item holding a position, size, colour and a flags byte that starts at 0.
 */
public final class ItemState extends Item
{
    public short width;
    public byte flags;
    public short color;
    public short height;
    public short xPos;
    
    public ItemState() {
        this.flags = 0;
    }
}
