public class Queue {
}
