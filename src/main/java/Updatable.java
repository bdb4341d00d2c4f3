// registered objects form a singly linked list
public abstract class Updatable {
    private static Updatable head;
    private Updatable next;

    public void onMessage(int data) {
    }

    public void onTimer(int payload) {
    }

    public void onInit() {
    }

    public void onUpdate() {
    }

    public static final void register(Updatable obj) {
        obj.next = head;
        head = obj;
    }

    public static final void updateAll() {
        for (Updatable obj = head; obj != null; obj = obj.next) {
            obj.onUpdate();
        }
    }
}
