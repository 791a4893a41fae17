public class Button extends Widget {
}
