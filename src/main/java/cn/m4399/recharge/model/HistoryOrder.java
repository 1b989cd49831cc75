/*
 * Holds one recharge order record as strings plus an OrderState. It can be built either with a
 * supplied payment time or with the current time, and it flattens back to an Object array.
 */
package cn.m4399.recharge.model;

public final class HistoryOrder {
    private String uid;
    private String uname;
    private String gname;
    private String gunion;
    private String server;
    private String ctype;
    private String mark;
    private String money;
    private String subject;
    private String ptime;
    private String porder;
    private OrderState state;

    public HistoryOrder() {
        super();
    }

    /**
     * ptime defaults to the current epoch milliseconds as a decimal string, and the int state is
     * converted through OrderState.fromCode.
     */
    public HistoryOrder(String uid, String uname, String gname, String gunion, String server, String ctype,
                        String mark, String money, String subject, String porder, int state) {
        this.uid = uid;
        this.uname = uname;
        this.gname = gname;
        this.gunion = gunion;
        this.server = server;
        this.ctype = ctype;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
        this.ptime = String.valueOf(System.currentTimeMillis());
        this.porder = porder;
        this.state = OrderState.fromCode(state);
    }

    public HistoryOrder(String uid, String uname, String gname, String gunion, String server, String ctype,
                        String mark, String money, String subject, String ptime, String porder, int state) {
        // Delegates first and then overwrites the generated time, so the supplied ptime is the one
        // kept.
        this(uid, uname, gname, gunion, server, ctype, mark, money, subject, porder, state);
        this.ptime = ptime;
    }

    public String getMoney() {
        return money;
    }

    public String getPtime() {
        return ptime;
    }

    public String getPorder() {
        return porder;
    }

    public OrderState getState() {
        return state;
    }

    /**
     * Values come out in the same order as the twelve-argument constructor's parameters, with
     * state reduced back to its code.
     */
    public Object[] toArray() {
        return new Object[]{uid, uname, gname, gunion, server, ctype,
                mark, money, subject, ptime, porder, state.getCode()};
    }

    @Override
    public String toString() {
        return "HistoryOrder [uid=" + uid + ", uname=" + uname + ", gname=" + gname + ", gunion=" + gunion
                + ", server=" + server + ", ctype=" + ctype + ", mark=" + mark + ", money=" + money + ", subject="
                + subject + ", ptime=" + ptime + ", porder=" + porder + ", state=" + state + "]";
    }
}
