/*
 * Holds one queued request with a player id, text, level and a 180-unit countdown. execute sends
 * the network reply for its kind.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PendingAction {
	byte kind;

	String text;

	PixelImage textImage;

	int playerId;

	short level;

	CountdownTimer countdown;

	/**
	 * Kind 4 is the default, used to open screen 23.
	 */
	public PendingAction() {
		kind = 4;
	}

	public PendingAction(byte kind, int playerId, String text, int level) {
		try {
			this.kind = kind;
			this.playerId = playerId;
			this.text = text;
			this.level = (short) level;
			countdown = new CountdownTimer(180, false, true);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Kinds 0 to 3 store the id or write a payload and send a request. Kind 4 changes the screen.
	 * Kinds 0 to 4 return true and any other kind returns false.
	 */
	public final boolean execute() {
		boolean handled = false;
		switch (kind) {
		case 0:
			GameUtil.replyType = 1;
			GameUtil.inviterId = playerId;
			new StringBuffer().append("\u540c\u610f").append(
					GameUtil.inviterId).append("\u52a0\u5165").toString();
			Network.sendRequest(262);
			handled = true;
			break;
		case 1:
			GameUtil.replyType = 1;
			GameUtil.applicantId = playerId;
			new StringBuffer().append("\u540c\u610f").append(
					GameUtil.inviterId).append("\u52a0\u5165").toString();
			Network.sendRequest(264);
			handled = true;
			break;
		case 2:
			// Payload: the player id, then the int 1, both written with GameUtil.writeIntValue.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(os);
			try {
				GameUtil.writeIntValue(data, playerId);
				GameUtil.writeIntValue(data, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Network.sendRequest(1538, os.toByteArray());
			handled = true;
			break;
		case 3:
			// Payload: the player id, then a single byte 1. A write error is swallowed here.
			os = new ByteArrayOutputStream();
			data = new DataOutputStream(os);
			try {
				GameUtil.writeIntValue(data, playerId);
				data.writeByte(1);
			} catch (IOException e) {
			}
			Network.sendRequest(278, os.toByteArray());
			handled = true;
			break;
		case 4:
			GameScreen.getInstance().pushBack((byte) 0);
			GameScreen.getInstance().onLoad((byte) 23);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}
}
