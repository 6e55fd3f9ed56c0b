/*
 * Models one unit on the map: position, heading, health and a state field that is 0 for dead, 2
 * for mobile units, 1 for the rest and 3 for a timed state after a hit. Movement splits each step
 * into separate x and y moves checked against Game's maps, and for team 100 it also triggers
 * dialogs and pickups for units ahead. The static methods act on a shared unit array, reviving
 * inactive pooled units from Game.spawnStart onward to place shots and commands. The class also
 * holds 8.24 fixed-point math (24 fractional bits) that bearingTo and distanceCost use for angles
 * and distances.
 */
package midp.trid.units;

import java.util.Random;

public final class Unit
{
	/**
	 * 0 is dead, 3 is entered by takeDamage and left by tickDisabled, which restores savedState.
	 */
	public int state;
	public int savedState;
	public int team;
	public int x;
	public int y;
	public int heading;
	public boolean firing;
	public boolean active;
	/**
	 * How long state 3 lasts, in the same units as the elapsed values passed to tickDisabled.
	 */
	public int duration;
	public int stateTimer;
	public int idleTimer;
	public int reloadTime;
	/**
	 * Set by setTarget and reset to Integer.MAX_VALUE; the command aim tests divide 98304000 by
	 * it.
	 */
	public int targetDistance;
	/**
	 * autoAttack picks the candidate with the smallest value here.
	 */
	public int nearestDistance;
	public int spare;
	public int health;
	public int aimAngle;
	public int facing;
	public long lastShotTime;
	public int kind;
	public int group;
	public int mapX;
	public int mapY;
	public int cellX;
	public int cellY;
	public int aimSpread;
	public Random random;
	/**
	 * Scratch values shared by pursue, tryStep, distanceCost and bearingTo; after a call they hold
	 * only the last intermediate results.
	 */
	int stepX;
	int stepY;
	int nextX;
	int nextY;
	int tileX;
	int tileY;
	int deltaX;
	int deltaY;
	long distSq;
	int bearing;
	long absDeltaX;
	long absDeltaY;
	/**
	 * Set by its own initializer before the static block runs, which derives TWO_PI and
	 * DEGREES_PER_RADIAN from it.
	 */
	public static long PI = parseFixed( "3.1415926536" );
	public static long TWO_PI;
	public static final long DEGREES_PER_RADIAN, LIMIT_FIXED;
	/**
	 * Divisors for the extra correction terms in sinFixed and cosFixed; a/SIN_TERM3 is raised to
	 * the 7th power, a/SIN_TERM5 to the 9th.
	 */
	protected static long SIN_TERM3;
	protected static long SIN_TERM5;
	protected static long COS_TERM2;
	protected static long COS_TERM4;
	public static long ONE;
	public static long ONE_Q16;
	/**
	 * Coefficients 1/5, 3/40 and 15/336 of the polynomial in arcsinFixed.
	 */
	public static long ASIN_C1, ASIN_C2, ASIN_C3;
	public static final byte stepTable[] =
	{
		0, 6, 4, 1, 2, 6
	};

	static
	{
		TWO_PI = PI * 2L;
		// 360 divided by 2*PI, about 57.3, so degToRad divides by it and bearingTo multiplies by
		// it.
		DEGREES_PER_RADIAN = divFixed( toFixed( 360 ), TWO_PI );
		LIMIT_FIXED = toFixed( 16384 );
		SIN_TERM3 = parseFixed( "3.380015" );
		SIN_TERM5 = parseFixed( "4.147166" );
		COS_TERM2 = parseFixed( "2.993795" );
		COS_TERM4 = parseFixed( "3.764351" );
		ONE = toFixed( 1 );
		ONE_Q16 = toFixed16( 1 );
		ASIN_C1 = divFixed( ONE, toFixed( 5 ) );
		ASIN_C2 = divFixed( toFixed( 3 ), toFixed( 40 ) );
		ASIN_C3 = divFixed( toFixed( 15 ), toFixed( 336 ) );
	}

	public Unit( Random random,
			int team,
			int x,
			int y,
			boolean mobile,
			int duration,
			int kind,
			int group )
	{
		// A unit counts as placed only when both coordinates are nonzero; others start inactive
		// until activateUnit positions them.
		boolean placed = x != 0 && y != 0;
		this.x = x;
		this.y = y;
		this.team = team;
		this.duration = duration;
		this.random = random;
		heading = 90;
		this.group = group;
		idleTimer = 0;
		lastShotTime = 0L;
		state = mobile ? 2 : 1;
		health = 99;

		// Kind 15 is folded into kind 5 with 1200 health; kind 5 gets 400 and every other kind 99.
		switch( kind )
		{
		case 5:
			health = 400;
			break;
		case 15:
			health = 1200;
			kind = 5;
			break;
		default:
			break;
		}

		this.kind = kind;
		resetTarget();
		// Kind 10 always starts inactive, placed or not.
		switch( kind )
		{
		case 10:
			active = false;
			break;
		default:
			active = placed;
			break;
		}
	}

	public final void resetTarget()
	{
		targetDistance = Integer.MAX_VALUE;
		nearestDistance = Integer.MAX_VALUE;
		firing = false;
	}

	/**
	 * Needs a live unit within 2400, more than 1200 time units since lastShotTime for weapon 4 or
	 * more than 2000 otherwise, a distance below commandRange(weapon), and the bearing less than
	 * 30 degrees off heading either way; weapon 2 at distance 180 and 20 degrees off passes once
	 * the cooldown has elapsed.
	 */
	public final boolean canFire(
			int distance,
			int bearing,
			long currentTime,
			int weapon )
	{
		if( !isActive() || distance > 2400 )
			return false;
		if( weapon == 4 )
		{
			if( currentTime - lastShotTime <= 1200L )
				return false;
		} else
		if( currentTime - lastShotTime <= 2000L )
			return false;
		return distance < Command.commandRange( weapon ) && Math.abs( Game.angleDiff( heading, bearing ) ) < 30;
	}

	public final boolean bumpWall()
	{
		// A full 1024 step through tryStep; entering a solid tile costs 99 health, which for a
		// 99-health unit of kind above 1 puts it in state 3 with savedState 0, so it ends dead.
		boolean stuck = tryStep( 1024, heading );
		if( stuck )
			takeDamage( 99 );
		return stuck;
	}

	public final void turn( int delta )
	{
		heading = Game.normalizeAngle( heading + delta );
	}

	/**
	 * Returns true when blocked. The unit scan can return true early without moving; after that, x
	 * and y move separately.
	 */
	public final boolean pursue(
			boolean forward,
			int speed,
			int targetHeading,
			Unit units[],
			int unitCount )
	{
		boolean blocked = false;
		int i = 0;
		if( units != null )
		{
			// Team 100 scans every unit; units are matched by their stored targetDistance, which
			// is not recomputed here.
			if( team == 100 )
			{
				for( i = 0; i < unitCount; i++ )
				{
					Unit other = units[i];
					// Each dialog opens once, since its shown flag is set; it needs the unit
					// within 400 and the move within 24 degrees of heading.
					if( !Game.speakerDialogShown && other.active && !other.isDead()
							&& other.targetDistance < 400
							&& forward
							&& Game.angleDiff( targetHeading, heading ) < 24
							&& other.kind == 7 )
					{
						Game.dialog = new WordWrapper( Game.font,
								Game.dialogTexts[0],
								Game.screenWidth - 24 );
						Game.gameState = 13;
						Game.dialogScroll = 0;
						Game.speakerDialogShown = true;
						Game.dialogTimer = 0;
					}
					if( !Game.rogueDialogShown && other.active && !other.isDead()
							&& other.targetDistance < 400
							&& forward
							&& Game.angleDiff( targetHeading, heading ) < 24
							&& other.kind == 8 )
					{
						Game.dialog = new WordWrapper( Game.font,
								Game.dialogTexts[1],
								Game.screenWidth - 24 );
						Game.gameState = 13;
						Game.dialogScroll = 0;
						Game.rogueDialogShown = true;
						Game.dialogTimer = 0;
					}
					// Pickups use a tighter test than dialogs: under 128 and within 15 degrees.
					if( other.active
							&& !other.isDead()
							&& other.targetDistance < 128
							&& forward
							&& Game.angleDiff( targetHeading, heading ) < 15 )
					{
						// picking up the unit in front
						switch( other.kind )
						{
						case 6:
							if( Game.transportMode == 0 )
							{
								other.active = false;
								Game.hasTransport = true;
								Game.messagePending = true;
								Game.updateStatus();
								Game.message = Game.messages[6];
								Game.playSound( 0 );
							}
							break;
						case 7:
							other.active = false;
							Game.playerUnit.health = 99;
							Game.messagePending = true;
							Game.updateStatus();
							Game.message = Game.messages[8];
							Game.playSound( 0 );
							break;
						case 8:
							// From level 3, kind 8 is collected only while the companion's state
							// is nonzero.
							if( Game.level >= 3 && Game.companion.state == 0 )
								break;
							other.active = false;
							Game.companion.active = true;
							Game.companion.state = 2;
							Game.companionActive = true;
							Game.companion.health = 99;
							Game.messagePending = true;
							Game.updateStatus();
							if( Game.level >= 3 )
								Game.message = Game.messages[13];
							else
								Game.message = Game.messages[7];
							Game.playSound( 0 );
							break;
						case 23:
							Game.ammo++;
							other.active = false;
							Game.messagePending = true;
							Game.updateStatus();
							Game.message = Game.messages[11];
							Game.playSound( 0 );
							break;
						case 24:
							Game.battery += 16;
							other.active = false;
							Game.messagePending = true;
							Game.updateStatus();
							Game.message = Game.messages[10];
							Game.playSound( 0 );
							break;
						case 25:
							other.active = false;
							Game.bombs += 44;
							Game.messagePending = true;
							Game.updateStatus();
							if( Game.level >= 3 )
							{
								Game.message = Game.messages[12];
								Game.playSound( 0 );
							} else
							{
								Game.message = Game.messages[9];
								Game.playSound( 0 );
							}
							break;
						default:
							break;
						}
						// Index 0 blocks when distanceCost is under 64; others block under 128,
						// except a kind-8 unit from level 3 while the companion's state is 0, the
						// case the pickup also skips.
						if( i == 0 )
						{
							if( distanceCost( other.x, other.y, speed << 2 ) < 64 )
								return true;
						} else
						if( distanceCost( other.x, other.y, speed << 2 ) < 128
								&& (other.kind != 8
								|| Game.level < 3
								|| Game.companion.state != 0) )
						{
							return true;
						}
					}
				}

			} else
			{
				for( i = 0; i < unitCount; i++ )
				{
					// The entry whose index equals team is skipped; any other live unit closer
					// than 64 and heading more than 60 degrees the other way blocks.
					if( i == team )
						continue;
					Unit other = units[i];
					if( other.active
							&& !other.isDead()
							&& distanceCost( other.x, other.y, speed << 1 ) < 64
							&& Game.angleDiff( heading, other.heading ) < -60 )
					{
						return true;
					}
				}

			}
		}
		int checkHeading = Game.normalizeAngle( targetHeading );
		// checkHeading % 180 folds the heading into 0..179, and dir restores the sign lost for
		// 180..359; heading 270 reads table entries 180 for x and 90 for y, both negated.
		int dir = checkHeading >= 180 ? -1 : 1;
		int stepDir = forward ? dir : -dir;
		try
		{
			stepX = stepDir * (speed * Game.sineTable[(checkHeading % 180) + 90] >> 14);
			nextX = x + stepX;
			tileX = nextX >> 10;
			tileY = y >> 10;
			// Each axis is tested alone at 1024 units per tile, so a unit blocked on one axis
			// still slides along the other.
			if( Game.isBlocked( Game.collisionMap, tileY, tileX ) )
				blocked = true;
			else
				x += stepX;
			stepY = stepDir * (speed * Game.sineTable[checkHeading % 180] >> 14);
			nextY = y + stepY;
			tileX = x >> 10;
			tileY = nextY >> 10;
			if( Game.isBlocked( Game.collisionMap, tileY, tileX ) )
				blocked = true;
			else
				y += stepY;
			// The cell is the last tile tested, and map coordinates are that tile divided by 4.
			cellX = tileX;
			cellY = tileY;
			mapX = cellX >> 2;
			mapY = cellY >> 2;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println( "d:" + checkHeading + ":" + i + "::" + units.length );
		}
		return blocked;
	}

	/**
	 * Same per-axis step as pursue but against Game.tiles at 4096 units per tile, and all or
	 * nothing: the position changes only if both tested tiles are empty, and an exception also
	 * counts as blocked.
	 */
	private boolean tryStep( int step, int targetDirection )
	{
		int heading = Game.normalizeAngle( targetDirection );
		int dir = heading >= 180 ? -1 : 1;
		try
		{
			stepX = dir * (step * Game.sineTable[(heading % 180) + 90] >> 14);
			nextX = x + stepX;
			tileX = nextX >> 12;
			tileY = y >> 12;
			if( Game.tiles[tileY][tileX] > 0 )
				return true;
			stepY = dir * (step * Game.sineTable[heading % 180] >> 14);
			nextY = y + stepY;
			tileY = nextY >> 12;
			if( Game.tiles[tileY][tileX] > 0 )
				return true;
			y = nextY;
			x = nextX;
			mapX = cellX >> 2;
			mapY = cellY >> 2;
			return false;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return true;
	}

	public final void advance( boolean forward )
	{
		// Passes null units, so only the collision map can stop the step.
		pursue( forward, 256, heading + 90, null, 0 );
	}

	/**
	 * Only state 2 moves; beyond 300 it steps backward along bearing, within 300 forward along
	 * desiredHeading, and it faces desiredHeading either way.
	 */
	public final void steerTo(
			int distance,
			int bearing,
			int desiredHeading,
			Unit units[],
			int unitCount )
	{
		if( state != 2 )
			return;
		if( distance > 300 )
		{
			setHeading( desiredHeading );
			pursue( false, 512, bearing, units, unitCount );
		} else
		{
			setHeading( desiredHeading );
			pursue( true, 512, desiredHeading, units, unitCount );
		}
	}

	public final void wander(
			int distance,
			int bearing,
			Unit units[],
			int unitCount )
	{
		if( state != 2 )
			return;
		boolean blocked;
		switch( kind )
		{
		case 5:
			blocked = pursue( true, 128, heading, units, unitCount );
			break;
		default:
			blocked = pursue( true, 204, heading, units, unitCount );
		}
		// A blocked step, or a target under 128 more than 130 degrees off heading, makes it turn
		// 160 and then wait 0..20 calls.
		if( !blocked
				&& (distance >= 128 || Math.abs( Game.angleDiff( bearing, heading ) ) <= 130) )
		{
			if( idleTimer == 0 )
			{
				// Within 2400, or always for kind 5, kind 2 heads for the bearing but flees like
				// kinds 3 and 5 inside 1200; other kinds keep heading with idleTimer left at 0.
				if( distance <= 0x960 || kind == 5 )
				{
					int wanderMode = kind;
					if( kind == 2 && distance <= 0x4b0 )
						wanderMode = 3;
					switch( wanderMode )
					{
					case 2:
						setHeading( bearing );
						idleTimer = Math.abs( random.nextInt() ) % 30;
						break;
					case 3:
					case 5:
						setHeading( bearing - 180 );
						idleTimer = Math.abs( random.nextInt() ) % 15;
						break;
					}
				} else
				{
					// Far away, a call where rnd % 21 is 4, possible only for positive rnd, turns
					// to a random multiple of 45 degrees; otherwise newHeading stays -1 and it
					// turns back 45.
					int newHeading = -1;
					int rnd = random.nextInt();
					if( rnd % 21 == 4 )
						newHeading = rnd / 28 % 8;
					setHeading( heading + newHeading * 45 );
					idleTimer = Math.abs( random.nextInt() ) % 30;
				}
			} else
			{
				idleTimer--;
			}
		} else
		{
			turn( 160 );
			idleTimer = Math.abs( random.nextInt() ) % 21;
		}
	}

	/**
	 * Returns roughly the distance divided by 16, or Integer.MAX_VALUE if either axis, shifted
	 * right 3, exceeds maxDistance; for a 3200 x gap: 400, then 100, squared and shifted right 6
	 * gives 156, and its square root of 12 times 16 gives 192.
	 */
	public final int distanceCost(
			int targetX,
			int targetY,
			int maxDistance )
	{
		deltaX = Math.abs( x - targetX ) >> 3;
		if( deltaX > maxDistance )
			return Integer.MAX_VALUE;
		deltaY = Math.abs( y - targetY ) >> 3;
		if( deltaY > maxDistance )
			return Integer.MAX_VALUE;
		deltaX >>= 2;
		deltaY >>= 2;
		try
		{
			distSq = (deltaX * deltaX + deltaY * deltaY) >> 6;
			if( distSq == 0L )
				return 0;
			else
				return fixed16ToInt( sqrtFixed16( toFixed16( distSq ), 32 ) ) << 4;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return Integer.MAX_VALUE;
	}

	public final void setTarget(
			int distance,
			int spread,
			int angle )
	{
		// Distance 0 stores 0 and leaves firing, aim and reloadTime unchanged.
		targetDistance = distance;
		if( targetDistance == 0 )
		{
			return;
		} else
		{
			firing = true;
			aimSpread = spread;
			aimAngle = angle;
			reloadTime = Game.reloadBase / Game.reloadDivisor( targetDistance, 30 - spread );
			return;
		}
	}

	/**
	 * 0 points toward smaller x, 90 toward smaller y, 180 toward larger x and 270 toward larger y;
	 * a target equally far toward smaller x and smaller y gives about 45.
	 */
	public final int bearingTo( int targetX, int targetY )
		throws Exception
	{
		absDeltaX = toFixed( Math.abs( x - targetX ) );
		absDeltaY = toFixed( Math.abs( y - targetY ) );
		if( absDeltaX == 0L )
			if( y > targetY )
				return 90;
			else
				return 270;
		if( absDeltaY == 0L )
			if( x < targetX )
				return 180;
			else
				return 0;
		// Dividing the smaller delta by the larger keeps the arctan ratio at most one, inside the
		// range where arcsinFixed does not throw.
		if( absDeltaX > absDeltaY )
			bearing = fixedToInt( mulFixedDirect( arctanFixed( divFixed( absDeltaY, absDeltaX ), 16 ), DEGREES_PER_RADIAN ) );
		else
			bearing = 90 - fixedToInt( mulFixedDirect( arctanFixed( divFixed( absDeltaX, absDeltaY ), 16 ), DEGREES_PER_RADIAN ) );
		if( x > targetX )
		{
			if( y < targetY )
				bearing = 360 - bearing;
		} else
		if( y > targetY )
			bearing = 180 - bearing;
		else
			bearing += 180;
		return bearing;
	}

	public final boolean isDead()
	{
		return state == 0;
	}

	public final boolean isActive()
	{
		return state != 0;
	}

	public final boolean isSiege()
	{
		return kind == 5;
	}

	public final boolean isGroundUnit()
	{
		return kind <= 5;
	}

	public final void takeDamage( int damage )
	{
		// Kinds 0 and 1 take one sixth, rounded down, so a hit of 5 or less does nothing to them.
		health -= kind > 1 ? damage : damage / 6;
		if( health <= 0 )
		{
			// A lethal hit saves state 0, so recovery ends dead; a nonlethal hit already in state
			// 3 keeps the running timer and saved state.
			if( state != 3 )
				stateTimer = 0;
			savedState = 0;
			state = 3;
		} else
		if( state != 3 )
		{
			stateTimer = 0;
			savedState = state;
			state = 3;
		}
	}

	public final boolean tickDisabled( int elapsed )
	{
		// Returns true on every call made in state 3, including the one that restores savedState;
		// kind 10 also turns inactive then.
		if( state == 3 )
		{
			if( stateTimer < duration )
				stateTimer += elapsed;
			else
			{
				state = savedState;
				if( kind == 10 )
					active = false;
			}
			return true;
		} else
		{
			return false;
		}
	}

	public final void setHeading( int h )
	{
		heading = Game.normalizeAngle( h );
	}

	public static long degToRad( long degrees )
	{
		// Whole degrees to 8.24 radians; 180 gives about PI.
		return divFixed( toFixed( degrees ), DEGREES_PER_RADIAN );
	}

	public static void autoAttack(
			Unit units[],
			long currentTime )
	{
		try
		{
			// units[0] fires only if active, alive, more than 2000 time units past its last shot
			// and with bombs left.
			Unit companion = units[0];
			if( !companion.active || companion.isDead() || currentTime - companion.lastShotTime <= 2000L || Game.bombs <= 0 )
				return;
			int bestIndex = 0;
			int bestDistance = Integer.MAX_VALUE;
			for( int i = 1; i < Game.unitCount; i++ )
			{
				Unit target = units[i];
				if( target != null
						&& target.isGroundUnit()
						&& target.active
						&& target.isActive()
						&& units[i].nearestDistance < bestDistance )
				{
					bestDistance = target.nearestDistance;
					bestIndex = i;
				}
			}

			if( bestIndex == 0 || bestDistance > 4800 )
				return;
			int toTarget = Math.abs( Game.angleDiff( companion.heading, units[bestIndex].facing ) );
			// The allowed facing error shrinks with distance: 1000 gives 262144 >> 16 = 4 degrees,
			// and distance 0 makes the next test always return.
			int tolerance = bestDistance == 0 ? toTarget - 1 : 262144000 / bestDistance >> 16;
			if( toTarget > tolerance )
				return;
			// The shot is spawned only when aimAngle turned by 180 is outside that tolerance, by
			// reviving a pooled unit of the shooter's group.
			int aimOffset = Math.abs( Game.angleDiff( companion.heading, Game.normalizeAngle( companion.aimAngle + 180 ) ) );
			if( aimOffset > tolerance )
			{
				companion.lastShotTime = currentTime;
				Game.bombs--;
				Game.playSound( 1 );
				activateUnit( units, companion.group, companion.x, companion.y, companion.heading );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public static void spawnGroup( Unit source, Unit units[], int weaponType )
	{
		activateUnit( units, weaponType, source.x, source.y, source.heading );
	}

	public static void activateUnit( Unit units[], int groupId, int x, int y, int heading )
	{
		// Revives at most one unit, the first inactive one of the group, in state 2; if none
		// matches, nothing happens.
		for( int i = Game.spawnStart; i < units.length; i++ )
		{
			Unit unit = units[i];
			if( unit.group != groupId || unit.active )
				continue;
			unit.x = x;
			unit.y = y;
			unit.setHeading( heading );
			unit.active = true;
			unit.state = 2;
			// Up to two wall-checked steps forward, stopping at the first wall hit, which also
			// damages the unit.
			for( int j = 0; j < 2; j++ )
				if( unit.bumpWall() )
					break;

			break;
		}

	}

	public static boolean issueCommand(
			Unit units[],
			int x,
			int y,
			int heading,
			Command command )
	{
		// Targeted area commands damage the first firing unit from index 1 whose aimAngle is
		// within 98304000/targetDistance >> 16 degrees of Game.viewAngle; targetDistance 500 gives
		// 3 degrees.
		if( command.targeted && command.areaEffect )
		{
			for( int i = 1; i < Game.unitCount; i++ )
			{
				Unit target = units[i];
				if( target != null
						&& target.active
						&& target.firing
						&& !target.isDead()
						&& Math.abs( Game.angleDiff( Game.viewAngle, target.aimAngle ) ) <= 98304000 / target.targetDistance >> 16 )
				{
					target.takeDamage( command.cost );
					return true;
				}
			}

		}
		// Without a hit, a pooled unit of group command.type is revived at the given spot.
		activateUnit( units, command.type, x, y, heading );
		return false;
	}

	public static boolean issueDirectCommand(
			Unit units[],
			Command command )
	{
		// Same aim test for targeted single-target commands, plus targetDistance below stage*128:
		// 128 for type 1, 256 for type 2; nothing is spawned on a miss.
		if( command.targeted && !command.areaEffect )
		{
			for( int i = 1; i < Game.unitCount; i++ )
			{
				Unit unit = units[i];
				if( unit != null
						&& unit.active
						&& unit.firing
						&& !unit.isDead()
						&& unit.targetDistance < command.stage * 128
						&& Math.abs( Game.angleDiff( Game.viewAngle, unit.aimAngle ) ) <= 98304000 / unit.targetDistance >> 16 )
				{
					unit.takeDamage( command.cost );
					return true;
				}
			}

		}
		return false;
	}

	// rounds an 8.24 fixed-point value to the nearest integer
	public static int fixedToInt( long n )
	{
		return (int) (n + 8388608L >> 24);
	}

	// rounds a 16.16 fixed-point value to the nearest integer
	private static int fixed16ToInt( long n )
	{
		return (int) (n + 32768L >> 16);
	}

	// parses a decimal string into 8.24 fixed point; malformed input gives 0
	private static long parseFixed( String s )
	{
		boolean hasDot = false;
		boolean negative = false;
		long whole = 0L;
		long frac = 0L;
		long fracDiv = 1L;
		for( int i = 0; i < s.length(); i++ )
			switch( s.charAt( i ) )
			{
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if( hasDot )
				{
					fracDiv *= 10L;
					frac = frac * 10L + (s.charAt( i ) - '0');
				} else
				{
					whole = whole * 10L + (s.charAt( i ) - '0');
				}
				break;

			case '-':
				if( i == 0 )
					negative = true;
				else
					return 0L;
				break;

			case ',':
			case '.':
				if( hasDot )
					return 0L;
				hasDot = true;
				break;

			default:
				return 0L;
			}

		// The fraction is scaled by 2^24 before division: "0.5" gives (5 << 24)/10 = 8388608, half
		// of one.
		long result = (whole << 24) | ((frac << 24) / fracDiv);
		if( negative )
			result = -result;
		return result;
	}

	private static long toFixed( int i )
	{
		// 24 fractional bits, so 1 becomes 16777216.
		return (long) i << 24;
	}

	private static long toFixed( long l )
	{
		return l << 24;
	}

	private static long toFixed16( int i )
	{
		// The 16.16 form is used by ONE_Q16 and the square root in distanceCost.
		return (long) i << 16;
	}

	private static long toFixed16( long l )
	{
		return l << 16;
	}

	// fixed-point arithmetic

	private static long mulFixedBits(
			long l1,
			long l2,
			int bits )
	{
		long result = 0L;
		boolean negative = false;
		if( l1 < 0L )
		{
			l1 = -l1;
			negative = true;
		}
		if( l2 < 0L )
		{
			l2 = -l2;
			negative = !negative;
		}
		long mask = 1L;
		// Adds l1 shifted by (bit - 24) for each set bit of the magnitude of l2, matching l1*l2 >>
		// 24 without forming the whole product; the sign is put back at the end.
		for( int bit = 0; bit < bits; bit++ )
		{
			if( (l2 & mask) != 0L )
				if( 24 - bit >= 0 )
					result += l1 >> 24 - bit;
				else
					result += l1 << bit - 24;
			mask <<= 1;
		}
		if( negative )
			result = -result;
		return result;
	}

	public static long mulFixed( long l1, long l2 )
	{
		return mulFixedBits( l1, l2, 64 );
	}

	private static long mulFixedDirect( long l1, long l2 )
	{
		// Exact only while the full product fits in a long.
		return (l1 * l2) >> 24;
	}

	public static long divFixed( long l1, long l2 )
	{
		// The dividend is shifted up 24 bits first so the quotient stays 8.24; a zero divisor
		// throws ArithmeticException.
		return (l1 << 24) / l2;
	}

	private static long divFixed16( long l1, long l2 )
	{
		return (l1 << 16) / l2;
	}

	private static long powFixed( long l, int p )
	{
		// p multiplications starting from ONE, so p = 0 gives ONE.
		long result = ONE;
		for( int i = 0; i < p; i++ )
			result = mulFixed( result, l );

		return result;
	}

	private static long sqrtFixed( long l, int maxIters )
		throws Exception
	{
		if( l < 0L )
			throw new Exception( "Illegal argument exception" );
		if( l == 0L )
			return 0L;
		// Newton's iteration from (l + 1)/2 for a fixed count; each step averages the guess with l
		// divided by it.
		long result = l + ONE >> 1;
		for( int i = 0; i < maxIters; i++ )
			result = result + divFixed( l, result ) >> 1;

		return result;
	}

	private static long sqrtFixed16( long l, int maxIters )
		throws Exception
	{
		if( l < 0L )
			throw new Exception( "Illegal argument exception" );
		if( l == 0L )
			return 0L;
		long result = l + ONE_Q16 >> 1;
		for( int i = 0; i < maxIters; i++ )
			result = result + divFixed16( l, result ) >> 1;

		return result;
	}

	public static long sinFixed( long a )
		throws Exception
	{
		// Subtracts or adds whole turns until the angle lies in -PI..PI, then uses the a, a^3/6
		// and a^5/120 sine terms with two corrections.
		for( ; a > PI; a -= TWO_PI );
		for( ; a < -PI; a += TWO_PI );
		return a
				- powFixed( a, 3 ) / 6L
				+ powFixed( a, 5 ) / 120L
				- powFixed( divFixed( a, SIN_TERM3 ), 7 )
				+ powFixed( divFixed( a, SIN_TERM5 ), 9 );
	}

	public static long cosFixed( long a )
		throws Exception
	{
		// Same reduction; the 1, a^2/2 and a^4/24 cosine terms get two corrections.
		for( ; a > PI; a -= TWO_PI );
		for( ; a < -PI; a += TWO_PI );
		return ONE
				- powFixed( a, 2 ) / 2L
				+ powFixed( a, 4 ) / 24L
				- powFixed( divFixed( a, COS_TERM2 ), 6 )
				+ powFixed( divFixed( a, COS_TERM4 ), 8 );
	}

	private static long arcsinFixed( long n )
		throws Exception
	{
		if( absFixed( n ) >= ONE )
			throw new Exception( "Illegal argument Exception" );
		// Horner form of n + n^3/5 + 3n^5/40 + 15n^7/336, built from the ASIN constants.
		long n2 = mulFixedDirect( n, n );
		long subterm4 = ASIN_C2 + mulFixedDirect( n2, ASIN_C3 );
		long subterm5 = ASIN_C1 + mulFixedDirect( n2, subterm4 );
		long subsum6 = ONE + mulFixedDirect( n2, subterm5 );
		return mulFixedDirect( n, subsum6 );
	}

	private static long arctanFixed( long n, int iterations )
		throws Exception
	{
		// Uses atan(n) = asin(n/sqrt(1+n^2)); for n at most one the argument stays near or below
		// 0.71.
		return arcsinFixed( divFixed( n, sqrtFixed( ONE + mulFixedDirect( n, n ), iterations ) ) );
	}

	private static long absFixed( long value )
	{
		if( value < 0L )
			return -value;
		else
			return value;
	}
}
