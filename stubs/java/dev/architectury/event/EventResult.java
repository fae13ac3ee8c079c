// Stand-in for Architectury's EventResult (not on Maven Central): a listener's answer: pass on, or stop with false.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false);
    private static final EventResult FALSE = new EventResult(true);
    private final boolean interrupts;

    private EventResult(boolean interrupts) {
        this.interrupts = interrupts;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interruptFalse() {
        return FALSE;
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupts;
    }

    /** Only interruptFalse() stops with a value, and it is false. */
    public boolean isFalse() {
        return interrupts;
    }
}
