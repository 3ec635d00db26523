package com.evsanor.pressreader.android.core.auth.conflict;

import com.evsanor.pressreader.android.core.Service;

import g.b.b;

public interface ConflictResolver {

    b resolve(String conflictTag, Service service);
}
