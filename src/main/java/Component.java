/** Element with a component type (negative ids pick the skinned frame kind). */
public class Component extends Element {
    public int type;
}
