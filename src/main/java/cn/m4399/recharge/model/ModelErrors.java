package cn.m4399.recharge.model;

/**
 * 数据模型产生的错误
 */
public final class ModelErrors {
    private ModelErrors() {
    }

    /**
     * Carries the text to report, for example a channel's shutdown notice from
     * RechargeOrder.getPayInfo.
     */
    public static class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }
}
