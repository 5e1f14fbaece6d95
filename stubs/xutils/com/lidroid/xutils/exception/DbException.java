/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.DbException (the library is not available
 * here): the checked exception that DbUtils calls throw.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
