package cn.velsalin.entity;

import cn.velsalin.async.BCResult;

/**
 * Stand-in for the VelsaLin payment SDK's pay answer (the real SDK can't be had): result is SUCCESS,
 * CANCEL, FAIL or UNKNOWN; a FAIL always carries an err msg.
 */
public class BCPayResult implements BCResult {

    private final String result;

    private final Integer errCode;

    private final String errMsg;

    private final String detailInfo;

    public BCPayResult(String result, Integer errCode, String errMsg, String detailInfo) {
        this.result = result;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.detailInfo = detailInfo;
    }

    public String getResult() {
        return result;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getDetailInfo() {
        return detailInfo;
    }
}
