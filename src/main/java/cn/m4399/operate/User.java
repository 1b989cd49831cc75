package cn.m4399.operate;

import cn.m4399.operate.config.SdkContext;

/**
 * <p>Get the info of current User by <code>getCurrentAccount()</code> or
 * The successful callback in login.
 */
public final class User {
	private String uid;
	private String suid;
	private String name;
	private String nick;
	private String state;

	private boolean activated;
	private boolean idChecked;

    private int phoneBound;
	private String phoneNumber;
    private int vipState;

	/**
	 * The default user has empty strings, but suid and phoneNumber stay null, so getUid may return
	 * null when suid mode is on.
	 */
	public User() {
		this.uid = "";
		this.name = "";
		this.nick = "";
		this.state = "";
	}

	public User(String uid, String suid, String name, String nick, String state,
                boolean activated, int phoneBound, boolean idChecked, String phoneNumber, int vipState) {
		super();
		this.uid = uid;
		this.suid = suid;
		this.name = name;
		this.nick = nick;
		this.state = state;

		this.activated = activated;
		this.phoneBound = phoneBound;

		this.idChecked = idChecked;
		this.phoneNumber = phoneNumber;
        this.vipState = vipState;
	}

	@Override
	public String toString() {
		return "User: [" + getUid() + "," + name + ", " + nick + ", " + state
				+ "]";
	}

	public String getUid() {
		// Returns suid only when game info exists and asks for it; otherwise falls back to uid.
		return SdkContext.getInstance().getGameInfo() != null
			&& SdkContext.getInstance().getGameInfo().hasGuangzhouClient()
			? suid : uid;
	}

	protected String getSuid() {
		return suid;
	}

	public String getName() {
		return name;
	}

	public String getNick() {
		return nick;
	}

	public String getState() {
		return state;
	}

	public boolean isActivated() {
		return activated;
	}

    public boolean isIdChecked() {
        return idChecked;
    }

    public int getPhoneBound() {
		return phoneBound;
	}

	public int getVipState() {
		return vipState;
	}

}
