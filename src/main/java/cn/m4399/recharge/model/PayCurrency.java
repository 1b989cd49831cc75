/*
 * Holds a pay currency's name and integer amount, both set only in the constructor and read
 * through getters, with no setters.
 */
package cn.m4399.recharge.model;

/**
 * 充值币数据模型
 */
public class PayCurrency {
    private String name;
    private int amount;

    public PayCurrency(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "PayCurrency: [" + name + ", " + amount + "]";
    }
}
