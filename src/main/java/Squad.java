public final class Squad {
}
