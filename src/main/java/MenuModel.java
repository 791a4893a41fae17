public final class MenuModel {
}
