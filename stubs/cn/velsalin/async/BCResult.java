package cn.velsalin.async;

/**
 * Stand-in for the VelsaLin payment SDK's answer type (the real SDK can't be had).
 */
public interface BCResult {
}
