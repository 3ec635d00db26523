/*
 * Holds router transactions as a stack whose top is the deque's head. Pushing, peeking and popping
 * work on that top, while t returns the bottom and s walks from bottom to top. u saves entries
 * top-first under "Backstack.entries", and n reverses that list before pushing so the saved top
 * ends up on top again.
 */
package com.bluelinelabs.conductor;

import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

class b implements Iterable<RouterTransaction> {

    private final Deque<RouterTransaction> p = new ArrayDeque<>();

    boolean d(Controller controller) {
        // The match uses reference identity against each transaction's controller, not equals.
        Iterator iterator = p.iterator();

        RouterTransaction mTransaction;
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            mTransaction = (RouterTransaction) iterator.next();
        } while (controller != mTransaction.a());

        return true;
    }

    RouterTransaction h() {
        // Returns null when the stack is empty.
        return p.peek();
    }

    RouterTransaction i() {
        // pop throws NoSuchElementException on an empty stack, so callers must check isEmpty
        // first.
        RouterTransaction mTransaction = p.pop();
        mTransaction.a().L();
        return mTransaction;
    }

    boolean isEmpty() {
        return p.isEmpty();
    }

    @Override
    public Iterator<RouterTransaction> iterator() {
        return p.iterator();
    }

    List<RouterTransaction> k() {
        List<RouterTransaction> mTransaction = new ArrayList<>();
        // Pops until the stack is empty, so the list runs from the old top down to the bottom, and
        // L is called on each controller.
        while (!isEmpty()) {
            mTransaction.add(i());
        }
        return mTransaction;
    }

    void m(RouterTransaction stack) {
        p.push(stack);
    }

    void n(Bundle mStack) {
        ArrayList<Bundle> stack = mStack.getParcelableArrayList("Backstack.entries");
        if (stack != null) {
            // For saved [C, B, A] with C on top, reversing gives [A, B, C], and pushing in that
            // order leaves C on top. Existing entries are not cleared first.
            Collections.reverse(stack);
            Iterator iterator = stack.iterator();
            while (iterator.hasNext()) {
                Bundle next = (Bundle) iterator.next();
                p.push(new RouterTransaction(next));
            }
        }
    }

    Iterator<RouterTransaction> s() {
        return p.descendingIterator();
    }

    int size() {
        return p.size();
    }

    RouterTransaction t() {
        return p.size() > 0 ? p.getLast() : null;
    }

    void u(Bundle outState) {
        ArrayList<Bundle> stack = new ArrayList<>(p.size());
        for (RouterTransaction transaction : p) {
            stack.add(transaction.i());
        }
        outState.putParcelableArrayList("Backstack.entries", stack);
    }

    void v(List<RouterTransaction> backstack) {
        p.clear();
        for (RouterTransaction routerTransaction : backstack) {
            // Each element is pushed in list order, so the last element of the list becomes the
            // top.
            p.push(routerTransaction);
        }
    }

}
