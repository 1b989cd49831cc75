/*
 * Keeps a short history of user names, newest first, as one comma-joined string under the key
 * "accounts" in a shared property store. Callers get the single instance with getInstance and must
 * call init with a Context before anything else, because every read and write goes through the
 * store that init creates.
 */
package cn.m4399.operate.config;

import android.content.Context;

import cn.m4399.recharge.utils.common.SharedPropertyStore;

public class AccountStore {
    private static AccountStore instance;
    private SharedPropertyStore store;

    private AccountStore() {
    }

    /**
     * Creation runs under the class lock, so concurrent first calls share one instance. The
     * instance has no store until init runs.
     */
    public static AccountStore getInstance() {
        synchronized (AccountStore.class) {
            if (instance == null) {
                instance = new AccountStore();
            }
        }

        return instance;
    }

    public AccountStore init(Context context) {
        this.store = new SharedPropertyStore(context, "ope_sdk", "accounts");
        return this;
    }

    /**
     * 添加账号
     */
    public void addAccount(String userName) {
        String[] existAccounts = getAccounts();
        if (existAccounts == null) {
            saveAccounts(userName);
            return;
        }

        // Example: stored "b,a,c,d,e", adding "a" gives "a,b,c,d,e". Copies of the new name are
        // skipped and at most four other names follow it, so the saved list holds at most five
        // names.
        int storedSize = 0;
        String newAccounts = userName;
        for (int i = 0; i < existAccounts.length; i++) {
            if (!userName.equals(existAccounts[i])) {
                // 最多存储四个历史账号
                if (storedSize >= 4) {
                    break;
                }
                newAccounts = newAccounts + "," + existAccounts[i];
                storedSize++;
            }
        }

        saveAccounts(newAccounts);
    }

    /**
     * 删除账号
     *
     * @param userName 账号
     * @return true：该账号在本地存储存在并删除成功，false：该账号在本地不存在，无需删除
     */
    public boolean removeAccount(String userName) {
        String[] existAccounts = getAccounts();
        if (existAccounts == null) {
            return false;
        }

        boolean exist = false;
        // Every copy of the name is dropped. If none remain, an empty string is saved rather than
        // null, so getAccounts then returns an array holding one empty string.
        String newAccounts = "";
        for (int i = 0; i < existAccounts.length; i++) {
            if (userName.equals(existAccounts[i])) {
                exist = true;
            } else {
                if (newAccounts.length() == 0) {
                    newAccounts = existAccounts[i];
                } else {
                    newAccounts = newAccounts + "," + existAccounts[i];
                }
            }
        }
        saveAccounts(newAccounts);

        return exist;
    }

    /**
     * 保存账号
     *
     * @param userNames 账号列表
     */
    private void saveAccounts(String userNames) {
        store.setProperty("accounts", userNames);
    }

    /**
     * 读取账号
     */
    public String[] getAccounts() {
        String userNames = store.getProperty("accounts", null);
        // A missing key yields null, not an empty array, and both addAccount and removeAccount
        // treat null as "no history".
        return userNames != null ? userNames.split(",") : null;
    }

    /**
     * 获取账号文本
     */
    public String getAccountsText() {
        return store.getProperty("accounts");
    }
}
