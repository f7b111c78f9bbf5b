/*
 * Lazily creates one "yyyy-MM-dd" SimpleDateFormat per thread on first get. SimpleDateFormat keeps
 * mutable state and must not be shared across threads.
 */
package com.zaltetro.lib;

import java.text.SimpleDateFormat;

class DateFormatHolder extends ThreadLocal {

    protected SimpleDateFormat createFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    protected Object initialValue() {
        return createFormatter();
    }
}
