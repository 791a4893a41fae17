public final class ListGroup {
}
