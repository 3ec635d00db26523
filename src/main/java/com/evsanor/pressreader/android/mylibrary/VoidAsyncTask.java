/*
 * Runs no background work of its own: doInBackground throws AbstractMethodError, so subclasses
 * must override it.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.os.AsyncTask;

/*
 * Base class for handling AsyncTasks.
 */

class VoidAsyncTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        throw new AbstractMethodError();
    }
}
