/** Plain filled shape element (border lines, icons); owner is the element it decorates. */
public class Shape extends Element {
    public Object owner;
    public byte kind;

    public Shape(Object owner, int kind) {
        this.owner = owner;
        this.kind = (byte) kind;
    }
}
