/*
 * Holds one command's settings and its pixel data. The constructor records the sizes, calls
 * setType to fill cost, stage and the targeting flags, then can slice a horizontal strip image
 * into frames and read one icon placed just after the last frame. The static tables commandCost
 * and commandRange give cost and range by type, and Unit reads cost, stage, targeted, areaEffect
 * and type when it applies a command.
 */
package midp.trid.units;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Command
{
	public int type;
	public boolean areaEffect;
	public boolean targeted;
	public int frameCount;
	public int cost;
	/**
	 * Nonzero only for types 1 and 2 (stage 1 and 2); Unit.issueDirectCommand multiplies it by 128
	 * to get the largest target distance it accepts.
	 */
	public int stage;
	public int iconPixels[];
	public int framePixels[];
	public int frameWidth;
	public int frameHeight;
	public int iconSize;
	public int totalWidth;
	public int totalHeight;

	public Command(
			int defaultType,
			Image frames,
			int frameCount,
			int iconCount,
			int frameWidth,
			int frameHeight,
			int iconSize,
			boolean loadFrames )
	{
		// Any failure while loading is printed and swallowed, so the command keeps whatever fields
		// were set before the exception.
		try
		{
			this.frameCount = frameCount;
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			this.iconSize = iconSize;
			setType( defaultType );
			if( loadFrames )
			{
				// Frames sit one after another, each frameWidth*frameHeight ints, so frame i
				// starts at i*frameWidth*frameHeight; four 16x16 frames need 1024 ints.
				framePixels = new int[frameCount * frameWidth * frameHeight];
				// One scratch image is reused: each frame is drawn into it and then read back into
				// its slice of framePixels.
				Image image = Image.createImage( frameWidth, frameHeight );
				Graphics g = image.getGraphics();
				for( int i = 0; i < this.frameCount; i++ )
				{
					g.drawImage(
							Game.cropImage( frames, i * frameWidth, 0, frameWidth, frameHeight ),
							0,
							0,
							Graphics.TOP | Graphics.LEFT );
					image.getRGB( framePixels, i * frameWidth * frameHeight, frameWidth, 0, 0, frameWidth, frameHeight );
					Game.preparePixels( framePixels );
				}

			}
			if( iconCount > 0 )
			{
				Image image = Image.createImage( iconCount * iconSize, iconSize );
				Graphics g = image.getGraphics();
				// The icon lies just past the last frame in the strip and lines up with the
				// strip's bottom edge, hence x = frameCount*frameWidth and y = frameHeight -
				// iconSize.
				Image icon = Game.cropImage( frames, this.frameCount * frameWidth, frameHeight - iconSize, iconSize, iconSize );
				iconPixels = new int[iconSize * iconSize];
				g.drawImage( icon, 0, 0, Graphics.TOP | Graphics.LEFT );
				image.getRGB( iconPixels, 0, iconSize, 0, 0, iconSize, iconSize );
				Game.preparePixels( iconPixels );
			}
			totalWidth = frameWidth;
			totalHeight = frameHeight;
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unknown types keep cost 0, stage 0 and both flags false.
	 */
	private void setType( int type )
	{
		this.type = type;
		stage = 0;
		switch( type )
		{
		case 1:
			areaEffect = false;
			cost = commandCost( type );
			stage = 1;
			targeted = true;
			break;

		case 2:
			areaEffect = false;
			cost = commandCost( type );
			stage = 2;
			targeted = true;
			break;

		case 3:
			areaEffect = true;
			cost = commandCost( type );
			targeted = true;
			break;

		case 5:
			areaEffect = true;
			cost = commandCost( type );
			targeted = true;
			break;

		case 4:
		case 6:
			areaEffect = true;
			cost = commandCost( type );
			targeted = false;
			break;
		}
	}

	/**
	 * True for the same two types to which setType gives a nonzero stage and areaEffect false.
	 */
	public static boolean isDirect( int type )
	{
		switch( type )
		{
		case 1:
		case 2:
			return true;
		}
		return false;
	}

	public static int commandCost( int commandType )
	{
		switch( commandType )
		{
		case 6:
			return 100;

		case 5:
			return 30;

		case 4:
			return 60;

		case 3:
			return 40;

		case 2:
			return 30;

		case 1:
			return 20;
		}
		return 0;
	}

	/**
	 * Unit.canFire needs the distance strictly below this value; any other type falls back to 100.
	 */
	public static int commandRange( int commandType )
	{
		switch( commandType )
		{
		case 6:
			return 800;

		case 5:
			return 800;

		case 4:
			return 800;

		case 3:
			return 800;

		case 2:
			return 200;

		case 1:
			return 150;
		}
		return 100;
	}
}
