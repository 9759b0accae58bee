package events;

/**
 * Receives every event of the names it is registered for. Declared in Java so that listeners may
 * take the event as Any or Any?.
 */
public interface BusListener {
    /**
     * Receives the EventBus.Event itself for each name it is registered for.
     */
    void onEvent(Object event);
}
