/*
 * Static access to the default greenrobot EventBus, with register and unregister helpers that
 * first check isRegistered. Repeated calls for the same subscriber therefore do nothing.
 */
package pl.valsavio.mojlicznik.utils;

import de.greenrobot.event.EventBus;

public class BusProvider {

    /**
     * Taken once when the class loads, so get() and every helper act on the same bus.
     */
    static EventBus eventBus = EventBus.getDefault();
    private BusProvider() {};

    public static void safeRegister(Object register){
        if(!eventBus.isRegistered(register)){
            eventBus.register(register);
        }
    }

    /**
     * A sticky registration also receives the last sticky event of each subscribed type at once.
     */
    public static void safeRegisterSticky(Object register){
        if(!eventBus.isRegistered(register)){
            eventBus.registerSticky(register);
        }
    }

    /**
     * A higher priority makes this subscriber receive events before lower ones on the same posting
     * thread.
     */
    public static void safeRegister(Object register, int priority){
        if(!eventBus.isRegistered(register)){
            eventBus.register(register, priority);
        }
    }

    public static void safeRegisterSticky(Object register, int priority){
        if(!eventBus.isRegistered(register)){
            eventBus.registerSticky(register, priority);
        }
    }

    public static void safeUnregister(Object register){
        if(eventBus.isRegistered(register)){
            eventBus.unregister(register);
        }
    }

    public static EventBus get() {
        return eventBus;
    }

}
