// registered objects form a singly linked list
public abstract class Updatable {
    private static Updatable head;
    private Updatable next;

    /**
     * Empty hooks; subclasses override what they need.
     */
    public void setVolume(int volume) {
    }

    public void setLoopCount(int count) {
    }

    public void play() {
    }

    public void stop() {
    }

    /**
     * Prepends to the shared list, so stopAll reaches the newest object first.
     */
    public static final void register(Updatable obj) {
        obj.next = head;
        head = obj;
    }

    /**
     * Calls stop on every registered object.
     */
    public static final void stopAll() {
        for (Updatable obj = head; obj != null; obj = obj.next) {
            obj.stop();
        }
    }
}
