package cn.velsalin.async;

/**
 * Stand-in for the VelsaLin payment SDK's callback (the real SDK can't be had): receives a request's answer.
 */
public interface BCCallback {

    void done(BCResult result);
}
