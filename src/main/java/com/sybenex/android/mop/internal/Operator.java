package com.sybenex.android.mop.internal;

/**
 * Chain of handlers. Each subclass decides whether to pass work to nextOperator.
 */
public abstract class Operator {
    // next handler
    protected Operator nextOperator;

    // set next operator
    public Operator setNext(Operator handler) {
        // Returns the handler passed in, so links chain: a.setNext(b).setNext(c).
        this.nextOperator = handler;
        return this.nextOperator;
    }

    // define behaviour how to process requests
    public abstract void perform(Object... params);
}
