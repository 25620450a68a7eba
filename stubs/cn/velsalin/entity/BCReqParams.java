package cn.velsalin.entity;

/**
 * Stand-in for the VelsaLin payment SDK's request parameters (the real SDK can't be had): the channels the plug-in names.
 */
public class BCReqParams {

    public enum BCChannelTypes {
        UN_APP
    }
}
