/*
 * Holds a combatant's own state on top of Effect: experience and its threshold, four slot rows, a
 * name and two flags. applyKind and levelUp read base values and growth from kindTable through
 * field, keyed by attributes[20]. applyDamage lowers HP or MP, floors it at 0 and adds a popup at
 * the unit's screen position. write and read store experience, name, flags and cells after the
 * Effect data in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 队员与敌人。values[4..9] 攻击、防御、法力、抗性、速度、幸运; attributes[5] 等级, [20] 种类, [37] 动画;
 * kindTable 字段: 0名字 2最大HP 3最大MP 4-9六项属性 10初始装备 11HP成长 12MP成长 13属性成长 14对话
 * 15HP比例 16动画 17经验折扣。
 */
public class Unit extends Effect {
	/**
	 * Index 0 is current experience and index 1 the amount for the next level; levelUp spends
	 * index 1 from index 0.
	 */
	public int[] experience = new int[2];
	public int levelDelay = 0;
	/**
	 * Four slot rows of 22 bytes; Panel reads byte 0 of each row as an item id.
	 */
	public byte[][] cells = new byte[4][22];
	public String name = "";
	public boolean elite = false;
	public boolean leader = false;
	/**
	 * Pixels above the unit's position where damage popups appear.
	 */
	public int heightOffset = 24;
	public byte kind = 0;
	public byte actionId = 0;

	public Unit(GameState session) {
		super(session);
	}

	public void init() {
		// Fresh arrays leave current HP and MP at 0; applyKind fills only the maximums.
		this.vitals = new int[4];
		this.experience = new int[2];
		this.levelDelay = 0;
	}

	/** 按种类读入基础属性 */
	public void applyKind(int id) {
		this.vitals[2] = field(2);
		this.vitals[3] = field(3);
		for (int i = 4; i <= 9; i++) {
			this.values[i] = (short) field(i);
		}
	}

	int field(int index) {
		return GameCanvas.readField(this.session.game.kindTable, this.attributes[20], index, 0, null, false);
	}

	public void levelUp() {
		// Leftover experience carries over, floored at 0. Example: 130 with a threshold of 100
		// leaves 30.
		this.experience[0] -= this.experience[1];
		if (this.experience[0] < 0) {
			this.experience[0] = 0;
		}
		this.attributes[5]++;
		this.vitals[2] += field(11);
		this.vitals[3] += field(12);
		// All six stats grow by the same field 13 amount.
		for (int i = 4; i <= 9; i++) {
			this.values[i] += field(13);
		}
		// Current HP and MP refill to the new maximums.
		this.vitals[0] = this.vitals[2];
		this.vitals[1] = this.vitals[3];
		// Computed after the level increments, so the threshold is for the new level.
		this.experience[1] = this.session.expForLevel(this.attributes[5], this.values[14]);
	}

	/** 清除状态并换成第action个动作 */
	public void setState(int facing, int frame, int action) {
		this.attributes[53] = 0;
		this.attributes[54] = 0;
		this.attributes[56] = 0;
		this.attributes[57] = 0;
		this.attributes[65] = 0;
		this.attributes[66] = 0;
		setAction(facing, frame, action);
	}

	public boolean isDead() {
		return this.vitals[0] <= 0;
	}

	/** 首领不受减半 */
	public boolean isImmune() {
		return this.leader;
	}

	public void resetAnimation() {
		setAction(this.attributes[9], 0, 0);
	}

	/** type 0伤HP，1伤MP，并加飘字 */
	public void applyDamage(Unit source, int amount, int type) {
		// Any type other than 0 hits MP.
		int index = type == 0 ? 0 : 1;
		this.vitals[index] -= amount;
		if (this.vitals[index] < 0) {
			this.vitals[index] = 0;
		}
		// The popup shows the full amount even when the value was floored at 0, placed at map
		// position plus viewport offset, raised by heightOffset.
		this.session.addPopup(1, (short) amount, (short) (this.values[0] + this.session.viewport[6]),
				(short) (this.values[1] + this.session.viewport[7] - this.heightOffset));
	}

	public boolean update(byte event, int frame) {
		return handleEvent(event, frame);
	}

	public byte[] copyBytes(Unit unit) {
		// Copies the given unit's attributes, not this unit's.
		byte[] data = new byte[unit.attributes.length];
		System.arraycopy(unit.attributes, 0, data, 0, data.length);
		return data;
	}

	public void perform(int action, int target, byte[] data, boolean left) {
		this.facingLeft = left;
		setAction(this.attributes[9], 0, action);
	}

	/**
	 * Effect data first, then experience, name, flags and the four cell rows, matching read.
	 */
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		GameCanvas.writeArray(out, this.experience, 1);
		out.writeUTF(this.name);
		out.writeBoolean(this.elite);
		out.writeBoolean(this.leader);
		for (int i = 0; i < this.cells.length; i++) {
			out.write(this.cells[i]);
		}
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		this.experience = (int[]) GameCanvas.readArray(in, 0, 1);
		this.name = in.readUTF();
		this.elite = in.readBoolean();
		this.leader = in.readBoolean();
		for (int i = 0; i < this.cells.length; i++) {
			in.readFully(this.cells[i]);
		}
	}
}
