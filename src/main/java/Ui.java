public final class Ui {
}
