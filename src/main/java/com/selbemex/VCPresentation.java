package com.selbemex;

/**
 * A presentation leg that SELBEMEX.stopPresentation can end.
 */
interface VCPresentation {
    void disconnect();
}
