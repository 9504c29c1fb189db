package org.fenberex.dialmyapp.util;

/**
 * An object that InjectingRef creates once per application and that BaseApplication.inject puts
 * into the fields typed with it. getName names it in logs; destroy releases it when the refs are
 * torn down.
 */
public interface Injectable {
    String getName();

    void destroy();
}
