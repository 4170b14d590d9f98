//data structure class.
public class Motion {
	//static flag set at start-up.
	static boolean initialized = false;

	//flag bitwise manipulation
	static final byte FLAG_1 = 1;
	static final byte FLAG_2 = 2;
	static final byte FLAG_4 = 4;
	static final byte FLAG_8 = 8;
	static final byte FLAG_16 = 16;
	static final byte FLAG_32 = 32;
	
	//speed and acceleration.
	byte speed, accel;
	//drag, lift.
	byte drag, lift;
	//thrust.
	byte thrust;
	
	int position, distance;
	//screen x where it was drawn at the last paint.
	int screenX;
	byte pitch, kind;
	
	int flip;
	byte step;
	long timeA, timeB, timeC, timeD;
	boolean active;
	byte mode;
	boolean onScreen;
	int phase;
	//scaling of plane (size).
	byte scale;
	boolean landed;
	int rate;
	
	public Motion(int kind) {
		this.kind = (byte) kind;
		timeA = timeC = 0;
		mode = 0;
		
		accel = 0;
		speed = 0;
		step = 4;
		
		pitch = 0;
		thrust = 0;
		onScreen = false;
		flip = 0;
		//scale defaults as 1.
		scale = 1;
	}
	//moves the object: position wraps at 1024, distance is capped at 132.
	public void advance() {
		//update position of flying objects.
		position += speed + 1024;
		position %= 1024;
		
		// Only the upper bound is enforced, so a negative accel can take distance below zero.
		distance += accel;
		if(distance >= 132) {
			distance = 132;
		}
	}
	public void setRate(int rate) {
		this.rate = rate;
	}
}
