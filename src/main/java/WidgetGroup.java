/** Component grouping other widgets; the base of screens, panels, overlays and menus. */
public class WidgetGroup extends Component {
}
