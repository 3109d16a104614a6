import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

/**
 * STAND-IN, not part of the game: a plain replacement for the game host that runs on the
 * opponent's device. It hosts BlueCove's emulated radio (RMI registry on this machine), takes the
 * Bluetooth address that /connectUrl.txt names, offers the game's L2CAP service and plays one
 * player at a time. It answers the player's alien, then, while the match runs and is not paused,
 * sends the state packet computed plainly from the player's input: the player's alien moves and
 * lunges, its own alien follows the puck, the puck bounces off the side walls and the aliens, a
 * puck past a goal line is a goal for the other side, and the match ends at 5 goals.
 * Console commands: p pause, r resume, q leave the match, x quit.
 */
public final class GameHostStandIn implements Runnable {

	static final String SERVICE_URL = "btl2cap://localhost:9E809D40A48B11DBB37A0800200C9A66;name=GameHost;ReceiveMTU=256;TransmitMTU=256";

	// table space of the state packet: x 0..240, y 0..354; the goal mouths lie between 48 and 192
	static final int WIDTH = 240, LENGTH = 354, GOAL_LEFT = 48, GOAL_RIGHT = 192;
	static final int PUCK_RADIUS = 13, NO_WARNING = -390, GOALS_TO_WIN = 5;
	// per alien type, as the game sizes them
	static final int[] CELL_SIZE = {37, 40, 45, 43};
	static final int[] MOVE_SPEED = {440, 380, 260, 320};

	private volatile L2CAPConnection connection;
	private volatile boolean running, paused;
	private int playerType, hostType;
	// index 0: the player's alien on the near rest line, 1: this host's alien on the far one
	final int[] alienX = new int[2], alienY = new int[2], restY = new int[2], radius = new int[2], goals = new int[2];
	int puckX, puckY, puckDX, puckDY, flags, lunge, warning, serveTo;

	public static void main(String[] args) throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		System.setProperty("java.rmi.server.hostname", "localhost");
		System.setProperty("bluecove.deviceAddress", readAddress());
		GameHostStandIn host = new GameHostStandIn();
		Thread console = new Thread(host);
		console.setDaemon(true);
		console.start();
		host.serve();
	}

	// the address after the '|' of /connectUrl.txt
	static String readAddress() throws IOException {
		InputStream in = GameHostStandIn.class.getResourceAsStream("/connectUrl.txt");
		String line = new BufferedReader(new InputStreamReader(in)).readLine();
		return line.substring(line.indexOf('|') + 1).trim();
	}

	void serve() throws IOException {
		L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open(SERVICE_URL);
		System.out.println("game host ready");
		while (true) {
			connection = notifier.acceptAndOpen();
			System.out.println("player connected");
			try {
				play();
			} catch (IOException e) {
				System.out.println("link error: " + e.getMessage());
			}
			running = false;
			connection.close();
			connection = null;
			System.out.println("player gone");
		}
	}

	// reads the player's packets until the player leaves
	private void play() throws IOException {
		byte[] buffer = new byte[connection.getReceiveMTU()];
		Thread ticker = null;
		while (true) {
			if (connection.receive(buffer) < 4) {
				continue;
			}
			int code = readShort(buffer, 0), value = readShort(buffer, 2);
			if (code == 1) {
				flags = value;
			} else if (code == 3) {
				startMatch(value);
				send(3, hostType);
			} else if (code == 4 && value == 0) {
				return;
			} else if (code == 4) {
				paused = value == 1;
				if (value == 2 && ticker == null) {
					running = true;
					final L2CAPConnection link = connection;
					ticker = new Thread(new Runnable() {
						public void run() {
							tick(link);
						}
					});
					ticker.start();
				}
			}
		}
	}

	boolean matchOver() {
		return goals[0] >= GOALS_TO_WIN || goals[1] >= GOALS_TO_WIN;
	}

	// a fresh match at 0-0; it runs once the player says it is ready
	void startMatch(int type) {
		paused = true;
		playerType = type;
		hostType = (type + 1) % 4;
		goals[0] = goals[1] = 0;
		flags = lunge = 0;
		for (int side = 0; side < 2; side++) {
			int cell = CELL_SIZE[side == 0 ? playerType : hostType];
			int indent = (cell * 35 + 70) / 140;
			radius[side] = cell / 2 + 1;
			alienX[side] = WIDTH / 2;
			restY[side] = side == 0 ? LENGTH - indent - 16 : indent + 16;
			alienY[side] = restY[side];
		}
		servePuck(1);
	}

	// puts the puck in the middle, moving towards the side that conceded
	void servePuck(int towards) {
		puckX = WIDTH / 2;
		puckY = LENGTH / 2;
		puckDX = 2;
		puckDY = towards == 0 ? 5 : -5;
		warning = NO_WARNING;
	}

	// sends a state every 40 ms while this player's match runs
	private void tick(L2CAPConnection link) {
		while (running && connection == link) {
			if (!paused && !matchOver()) {
				step();
				try {
					sendState();
				} catch (IOException e) {
					return;
				}
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	// moves everything by one tick
	void step() {
		int speed = MOVE_SPEED[playerType] / 100;
		if ((flags & 4) != 0) {
			alienX[0] = Math.max(radius[0], alienX[0] - speed);
		}
		if ((flags & 8) != 0) {
			alienX[0] = Math.min(WIDTH - radius[0], alienX[0] + speed);
		}
		// up or fire lunges forward, then the alien goes back to its rest line
		if ((flags & (1 | 16)) != 0 && lunge == 0) {
			lunge = 10;
		}
		if (lunge > 0) {
			alienY[0] = restY[0] - 4 * (lunge > 5 ? 10 - lunge : lunge);
			lunge--;
		}
		int follow = MOVE_SPEED[hostType] / 100;
		alienX[1] += Math.max(-follow, Math.min(follow, puckX - alienX[1]));

		if (warning != NO_WARNING) {
			if (--warning < 0) {
				servePuck(serveTo);
			}
			return;
		}
		puckX += puckDX;
		puckY += puckDY;
		if (puckX < PUCK_RADIUS || puckX > WIDTH - PUCK_RADIUS) {
			puckDX = -puckDX;
			puckX = Math.max(PUCK_RADIUS, Math.min(WIDTH - PUCK_RADIUS, puckX));
		}
		for (int side = 0; side < 2; side++) {
			int dx = puckX - alienX[side], dy = puckY - alienY[side];
			int reach = radius[side] + PUCK_RADIUS;
			boolean towards = side == 0 ? puckDY > 0 : puckDY < 0;
			if (towards && dx * dx + dy * dy <= reach * reach) {
				puckDY = -puckDY;
				puckDX = Math.max(-4, Math.min(4, dx / 4));
			}
		}
		boolean inMouth = puckX > GOAL_LEFT && puckX < GOAL_RIGHT;
		if (puckY > LENGTH || puckY < 0) {
			if (inMouth) {
				// past the near line the host scores, past the far line the player does
				goals[puckY > LENGTH ? 1 : 0]++;
				serveTo = puckY > LENGTH ? 0 : 1;
				// the last goal hides the puck without the marker, so the game can end the match
				warning = matchOver() ? NO_WARNING : 25;
			} else {
				puckDY = -puckDY;
				puckY = Math.max(0, Math.min(LENGTH, puckY));
			}
		}
	}

	// the 27-short state packet, in the order the game reads it
	short[] statePacket() {
		short[] p = new short[27];
		int i = 0;
		p[i++] = 2;
		for (int side = 0; side < 2; side++) {
			p[i++] = (short) alienX[side];
			p[i++] = (short) alienY[side];
			// the pose (goals) in the low byte, animation row 0 in the high byte
			p[i++] = (short) goals[side];
			// frame 0 and no hit image
			p[i++] = 0;
			p[i++] = -1;
		}
		boolean hidden = warning != NO_WARNING || matchOver();
		p[i++] = (short) (hidden ? -99 : puckX);
		p[i++] = (short) puckY;
		// frame set 0: the game picks the puck frame from its height
		p[i++] = 0;
		p[i++] = 0;
		// no bonus number; after a goal the score marker stands at x 40
		p[i++] = -1;
		p[i++] = (short) (warning != NO_WARNING ? 40 : NO_WARNING);
		for (int column = 0; column < 3; column++) {
			p[i++] = 0;
			p[i++] = -1;
		}
		// the four animated walls, frame 0
		return p;
	}

	void sendState() throws IOException {
		short[] packet = statePacket();
		byte[] bytes = new byte[packet.length * 2];
		for (int i = 0; i < packet.length; i++) {
			writeShort(bytes, i * 2, packet[i]);
		}
		send(bytes);
	}

	void send(int code, int value) throws IOException {
		byte[] bytes = new byte[4];
		writeShort(bytes, 0, code);
		writeShort(bytes, 2, value);
		send(bytes);
	}

	private synchronized void send(byte[] bytes) throws IOException {
		L2CAPConnection link = connection;
		if (link == null) {
			throw new IOException("no player");
		}
		link.send(bytes);
	}

	static int readShort(byte[] b, int offset) {
		return (short) ((b[offset + 1] << 8) | (b[offset] & 0xFF));
	}

	static void writeShort(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}

	// console: p pause, r resume, q leave the match, x quit
	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.equals("x")) {
					System.exit(0);
				}
				if (connection == null) {
					continue;
				}
				if (line.equals("p") || line.equals("r")) {
					paused = line.equals("p");
					send(4, paused ? 1 : 2);
				} else if (line.equals("q")) {
					send(4, 0);
					running = false;
					connection.close();
				}
			}
		} catch (IOException e) {
			System.out.println("console: " + e.getMessage());
		}
	}
}
