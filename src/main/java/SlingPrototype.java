import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.collision.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.ContactListener;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.contacts.ContactResult;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class SlingPrototype extends PApplet {
	

	int gameState = 0;
	// 0 - intro
	// 1 - game
	// 2 - game over
	
	// Pause Variable
	boolean paused = false;
	
	// Physics related attributes
	World world;
	Vec2 gravity = new Vec2(0, 0);
	final float worldToScreenScale = 7.0f;
	float worldHalfWidth;
	float worldHalfHeight;
	Body[] walls;
	final float wallThickness = 1.0f;

	// Physical attributes for the player's ship
	PlayerShip playerShip;
	final float shipRadius = 2.5f;
	final float shipDensity = 450.0f;
	final float mouseStrength = 72452.98f;
	final float playerHealth = 500.0f;

	// Physical attributes for the player's grapple hook
	final float hookRadius = 1.0f;
	final float hookDensity = 150.0f;
	
	// Physical attributes for the player's beam
	final float initialBeamLength = 3.5f;
	final float maxBeamLength = 15.0f;
	final float minBeamLength = 0.5f;
	final float beamExtensionSpeed = 0.4f;
	final float beamContractionSpeed = beamExtensionSpeed;
	
	// Attributes for the player's repulsor blast
	final float repulsorCost = 200.0f;
	
	// Physical attributes for the enemy ships
	final float enemyShipDensity = 100;
	
	// Game related attributes
	float score = 0;
	int enemiesStillAlive = 0;
	EntityBag entities; // Container for all game entities
	Director director;
	
	// Object used to store the bot and the point of contact temporarily while there's potential for
	// a hook to lock on them
	List<BotContact> possibleTargets;
	
	// Handler for collisions happening in the game
	MyContactListener contactHandler;
	
	// Objects used to capture mouse movements without actually moving the system cursor
	Robot robot;
	Point mouse;
	Point prevMouse;
	float mouseDx, mouseDy;
			
	// Fonts used for the overall game
	PFont font;
	PFont scoreFont;
	
	// Emitters managed globally
	ParticleEmitter collisionEmitter;
	ParticleEmitter textEmitter;
	
	// Stats used for limiting frame time for physical changes
	float gameTime = 0;
	long lastTickTime = 0;

	// Damage Types
	static final int UNKNOWN_DAMAGE = 0; // generic
	static final int EXPLOSIVE_DAMAGE = 1; // caused by explosions of any kind
					// Explosive damage will never cause another explosion or aggro an enemy
	static final int COLLISION_DAMAGE = 2; // caused by impact with objects
	static final int KAMIKAZE_DAMAGE = 3; // caused by a kamikaze explosion UPON IMPACT with the player.
	
	// Initialization and game state changing code //////////////////////////////////////////////////////
	public void setup()
	{
		size(1024, 800);
		smooth();
		frameRate(60);
		fill(255);
		
		// World half-extents in physics units. Example: 1024/2/7 ≈ 73.1 and 800/2/7 ≈ 57.1.
		worldHalfWidth = width/2/worldToScreenScale;
		worldHalfHeight = height/2/worldToScreenScale;
		
		// Fonts
		font = loadFont("AgencyFB-Reg-48.vlw");
		textFont(font, 20);
		
		scoreFont = loadFont("AgencyFB-Bold-36.vlw");
		
		
		// Initialize the objects used to keep track of the mouse
		// So that it's possible to hide it and keep capturing movement
		
		try
		{
			robot = new Robot();
		} catch (Exception e)
		{
			println("Can't Initialize the Robot");
		}
		
		// Processing gets its wheel notches through an AWT listener. Each notch is passed to
		// mouseWheel as the rotation count.
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				mouseWheel(e.getWheelRotation());
			}
		});

	}
	
	public void draw()
	{
		// State-dependant drawing and behaviour
		
		switch (gameState) {
		case 0:
			intro();
			break;
			
		case 1:
			runGame();
			break;
			
		case 2:
			gameOver();
			break;
		}
	}
	
	public void newGame()
	{
		gameState = 1;
		noCursor();
		// Initialize the robot used to capture mouse movement
		prevMouse = MouseInfo.getPointerInfo().getLocation();
		
		// Create the list of possible targets
		possibleTargets = new ArrayList<BotContact>();
		

		// Init Physics world
		initPhysics();
		
		// Init game entities, including the player
		
		entities = new EntityBag();
		director = new Director();
		entities.add(director);

		// Initialize the emitters for globally managed particles
		collisionEmitter = new ParticleEmitter(new CollisionParticleFactory());
		collisionEmitter.pVelocity = new FloatRange(40, 50);
		collisionEmitter.pLifetime = new FloatRange(0.2f, 0.6f);
		collisionEmitter.pDamping = new FloatRange(0.05f, 0.3f);
		collisionEmitter.rate = 0;
		entities.add(collisionEmitter);
		
		textEmitter = new ParticleEmitter(new TextParticleFactory());
		textEmitter.pVelocity = new FloatRange(1, 3);
		textEmitter.pLifetime = new FloatRange(2, 5);
		textEmitter.pDamping = new FloatRange(0.05f, 0.1f);
		textEmitter.pDirection = new VectorRange( new Vec2(0, -1), 0);
		textEmitter.rate = 0;
		entities.add(textEmitter);
		
		playerShip = new PlayerShip();
		entities.add(playerShip);
		
		// Add some UI elements
		HealthBar healthBar = new HealthBar(playerShip);
		entities.add(healthBar);
		
		PowerBar powerBar = new PowerBar(playerShip);
		entities.add(powerBar);

		// Reset game time variables
		paused = false;
		gameTime = 0;
		score = 0;
		enemiesStillAlive = 0;
		lastTickTime = System.nanoTime();
	}
	
	public void runGame()
	{
		// Calculate how much time has passed since the last tick
		// If there are CPU-related slowdowns, it's better to have the game slow down too
		// rather than having it ticks faster to adjust
		long now = System.nanoTime();
		// Nanoseconds are converted to seconds. Example: a 16,666,667 ns gap gives about 0.0167 s,
		// which is one frame at 60 fps.
		float deltaTime = (now - lastTickTime) / 1000000000.0f;
	
		// Return immediately if no time has passed (or the world freezes)
		if (deltaTime <= 0)
		{
			return;
		}
		
		// lastTickTime advances even while paused. Without this, unpausing would feed the whole
		// paused interval into a single physics step.
		lastTickTime = now;
		
		if (paused)
		{
			// Freeze
			return;
		}
		
		gameTime += deltaTime;
		
		// Handle the mouse input that's entirely outside the scope
		// of the physics engine
		handleInput();
		
		// Update entities	
		entities.update(deltaTime);
		
		// Update world
		updatePhysics(deltaTime);
		
		// Draw world
		background(255);
		drawWorld();
		drawUI();
	}
	
	public void goToGameOver()
	{
		cursor();
		gameState = 2;
	}
	
	public void gameOver()
	{
		background(255);
		
		fill(0);
		noStroke();
		textAlign(CENTER, BASELINE);
		
		pushMatrix();
			translate(width / 2, height / 2 - 50);
			
			textSize(50);
			text("GAME OVER", 0, 0);
			
			textSize(24);
			text("SCORE: " + ceil(score), 0, 32);
		
		popMatrix();
		
		fill(100);
		text("Press SPACE to start a new game or ESC to exit",
				width / 2, height - 20);
	}
	
	public void goToIntro()
	{
		cursor();
		gameState = 0;
	}
	
	public void intro()
	{
		background(255);
		
		fill(0);
		noStroke();
		textAlign(CENTER, BASELINE);
		
		pushMatrix();
			translate(width / 2, height / 2 - 50);
			
			textSize(50);
			text("Sling Prototype", 0, 0);
		
		popMatrix();
		
		fill(100);
		textSize(24);
		text("Press SPACE to start the game",
				width / 2, height - 20);
	}
	
	public void keyReleased()
	{
		// Space starts a game from the intro, or returns from game over to the intro.
		if (key != ' ') return;
		
		switch (gameState) {
		case 0:
			newGame();
			break;
			
		case 2:
			goToIntro();
			break;
		}
	}
	
	public void keyPressed()
	{
		if (gameState == 1)
		{
			// While playing, handle Pause logic
			if (key == 'p' || key == 'P')
			{
				// The cursor is shown while paused, so the player can leave the window.
				paused = !paused;
				if (paused)
					cursor();
				else
					noCursor();
			}
		}
	}
	
	// Gameplay logic ///////////////////////////////////////////////////////////////////////////
	
	public void awardPoints(int points, int comboCount, Vec2 position)
	{
		score += points;
		
		// Award PlayerShip with power
		if (playerShip != null && !playerShip.dead)
				playerShip.gainPower( points / 10 );
		
		// Emit the text particle
		if ( (position != null) && points > 0)
		{
			TextParticle p = (TextParticle)textEmitter.emitParticle();
			p.content = "+" + Integer.toString(points);
			// Size of text
			p.size = constrain( ceil( map( sqrt(points), 3, 15, 18, 48) ), 18, 64);
			// Length of particle
			p.lifetime = map( sqrt(points), 2, 15, 1, 7);
			
			p.position.set(position);
		}
	}
	
	class GameObject
	{
		// All game objects can init, die, update every frame, and draw.
		
		boolean dead = false;
		float timeOfDeath = 0;
		float stickAroundTime = 0;
		float remainingStickAroundTime = 0;
		
		boolean drawOnUI = false;
		
		public void handleInput() {}
		public void update(float deltaTime) {}
		public void draw() {}
		public void drawUI() {}
		public void deInit() {}
		public void die() 
		{
			dead = true;
			timeOfDeath = millis() / 1000;
			remainingStickAroundTime = stickAroundTime;
		}
	}
	
	class EntityBag
	{
		
		private List<GameObject> entities;
		private List<GameObject> entitiesWithUI; // Entities that need to draw onto the UI
		private List<GameObject> entitiesToAdd;
		private List<GameObject> entitiesToRemove;
		
		EntityBag()
		{
			entities = new ArrayList<GameObject>();
			entitiesWithUI = new ArrayList<GameObject>();
			entitiesToAdd = new ArrayList<GameObject>();
			entitiesToRemove = new ArrayList<GameObject>();
		}
		
		public void add(GameObject o)
		{
			entitiesToAdd.add(o);
			
			// UI entities are registered immediately, not at the next update, so drawOnUI must
			// already be set when add is called. The constructors set it.
			if (o.drawOnUI)
				entitiesWithUI.add(o);
		}
		
		public void remove(GameObject o)
		{
			entitiesToRemove.add(o);
		}
		
		public List<GameObject> getAll()
		{
			return entities;
		}
		
		public void update(float deltaTime)
		{
			// Update entities
			// Removal and addition are deferred to lists and applied after the loop. Changing the
			// entities list during this for-each would throw a ConcurrentModificationException,
			// and die() or spawning is often triggered from inside update.
			for (GameObject o : entities)
			{
				o.update(deltaTime);
				
				//Schedule removal if it's dead
				if (o.dead)
				{
					// A dead entity stays drawn for stickAroundTime seconds before removal, which
					// lets wrecks fade out. With a stickAroundTime of 0, it is removed on the
					// frame it dies.
					o.remainingStickAroundTime -= deltaTime;
					if (o.remainingStickAroundTime <= 0)
						entitiesToRemove.add(o);
				}
			}
			
			// Handle Removal of entities (including destruction of their physical bodies in the world)
			for (GameObject o : entitiesToRemove)
			{
				// deInit runs before the list removal, and for PhysicalObject it destroys the
				// Box2D body. The object must not be touched through its body afterwards; body is
				// set to null.
				o.deInit();
				entities.remove(o);
				if (o.drawOnUI)
					entitiesWithUI.remove(o);
			}
			entitiesToRemove.clear();
			
			// Handle the addition of entities
			for (GameObject o : entitiesToAdd)
			{
				// Physical bodies are created only here, after the update loop, so an object added
				// in the middle of a frame gets its body before the next world step rather than
				// during one.
				if (o instanceof PhysicalObject) 
					((PhysicalObject)o).addTo(world);
				entities.add(o);
			}
			entitiesToAdd.clear();
		}
		
		public void draw()
		{
			for (GameObject o : entities)
			{
				o.draw();
			}
		}
		
		public void drawUI()
		{
			for (GameObject o : entitiesWithUI)
			{
				o.drawUI();
			}
		}
		
		public void handleInput()
		{
			for (GameObject o : entities)
			{
				o.handleInput();
			}
		}
		
	}

	class LinkedProgressBar extends GameObject
	{
		GameObject subject;
		float barWidth;
		float barHeight;
		PVector position;
		
		// Style variables
		int borderColor;
		int backgroundColor;
		int valueColor;
		boolean showLabel = false;
		
		// Variables that need to be tweened
		protected float currentValue = 0;
		protected float targetValue;
		protected float maxValue = 100;
		
		LinkedProgressBar(GameObject o, float barWidth, float barHeight, PVector position)
		{
			drawOnUI = true;
			
			this.subject = o;
			this.barWidth = barWidth;
			this.barHeight = barHeight;
			this.position = position;
			
			this.borderColor = color(0);
			this.backgroundColor = color(255);
			this.valueColor = color(255, 20, 20);
			
			readSubjectValues();
		}
		
		public void readSubjectValues()
		{
			
		}
		
		public void update(float deltaTime)
		{
			// For now, just set the current value to the target value
			readSubjectValues();
			currentValue = targetValue;
		}
		
		public void drawUI()
		{
			if (subject == null) return;
			
			pushMatrix();
				translate(position.x, position.y);
				drawBar();
				if (showLabel) drawLabel();
			popMatrix();
		}
		
		public void drawBar()
		{
			strokeWeight(1);
			stroke(borderColor);
			fill(backgroundColor);
			rectMode(CORNER);
			rect(0, 0, barWidth, barHeight);
			
			noStroke();
			fill(getFillColor());
			// A negative percentage is already clamped, so the width is never negative.
			rect(0, 0, max( barWidth * getPercentage() ,0 ), barHeight);
		}
		
		public void drawLabel()
		{
			fill(0);
			textAlign(BASELINE, CENTER);
			textFont(font);
			textSize(20);
			text(ceil(currentValue), getLabelX(), barHeight / 2);
		}
		
		public float getPercentage()
		{
			return constrain(currentValue / maxValue, 0, 1);
		}
		
		public float getLabelX()
		{
			return barWidth + 10;
		}
		
		public int getFillColor()
		{
			return valueColor;
		}
	}
	
	class HealthBar extends LinkedProgressBar
	{
		HealthBar(Ship o, float barWidth, float barHeight, PVector position)
		{
			super(o, barWidth, barHeight, position);
		}
		
		HealthBar(Ship o)
		{
			this(o, 200, 12, new PVector(10, height - 22));
		}
		
		public void readSubjectValues()
		{
			targetValue = ((Ship)subject).hitpoints;
			maxValue = ((Ship)subject).maxHitpoints;
		}
	}
	
	class PowerBar extends LinkedProgressBar
	{
		PowerBar(PlayerShip ship, float barWidth, float barHeight, PVector position)
		{
			super(ship, barWidth, barHeight, position);
			valueColor = color(50, 50, 255);
		}
		
		PowerBar(PlayerShip o)
		{
			this(o, 200, 12, new PVector(width - 210, height - 22));
		}
		
		public void readSubjectValues()
		{
			targetValue = ((PlayerShip)subject).power;
			maxValue = ((PlayerShip)subject).maxPower;
		}
		
		public int getFillColor()
		{
			// Below one charge (200), the bar is drawn grey and brightens as it fills. Tick marks
			// show each further 200.
			if (targetValue < repulsorCost)
				return lerpColor( color(100), color(150, 150, 150), (targetValue/repulsorCost));
			else
				return valueColor;
		}
		
		public float getLabelX()
		{
			// Display the label to the left of the bar
			return -30;
		}
		
		public void drawBar()
		{
			super.drawBar();
			
			float pos = repulsorCost;
			stroke(0);
			while ( pos < maxValue )
			{
				float x = barWidth * (pos / maxValue);
				line(x, 0, x, barHeight);
				
				pos += repulsorCost;
			}
		}
	}
	
	public void handleInput()
	{
		mouse = MouseInfo.getPointerInfo().getLocation(); 
		mouseDx = mouse.x - prevMouse.x;
		mouseDy = mouse.y - prevMouse.y;
		
		// prevMouse is reassigned before the possible warp, so the warp overwrites the same Point.
		// The next frame's delta is then measured from the centre.
		prevMouse = mouse;
		
		// Recenter the cursor once it leaves the central 200x200 pixel area
		int mouseLeftX = width / 2 - 100;
		int mouseRightX = width / 2 + 100;
		int mouseTopY = height / 2 - 100;
		int mouseBottomY = height / 2 + 100;
		
		// mouseX and mouseY are canvas coordinates. Once the pointer leaves the 200x200 box around
		// the centre, it is warped back to the centre. Screen coordinates are built from the frame
		// location, so prevMouse matches the warped position and the next delta starts from zero.
		if (robot != null && (mouseX < mouseLeftX || mouseX > mouseRightX || mouseY < mouseTopY || mouseY > mouseBottomY))
		{
			prevMouse.x = frame.getLocation().x + width / 2;
			prevMouse.y = frame.getLocation().y + height / 2;
			
			robot.mouseMove(prevMouse.x, prevMouse.y);
		}
		  
		entities.handleInput();
	}
	
	public void mouseWheel(int delta)
	{
		if (playerShip == null) return;
		
		// Length is controlled by changing the desired joint length
		int rotationDirectionFactor = -delta;

		float lengthChange = 0;
		
		if (rotationDirectionFactor > 0)
			lengthChange = beamExtensionSpeed * rotationDirectionFactor;
		else
			lengthChange = beamContractionSpeed * rotationDirectionFactor;
		
		// The beam length is measured between the ship and hook centres, so both radii are added
		// to the free-beam limits. Example: 0.5 + 2.5 + 1.0 = 4.0 minimum and 15 + 2.5 + 1.0 =
		// 18.5 maximum world units.
		playerShip.beamJoint.m_length = constrain( playerShip.beamJoint.m_length + lengthChange, minBeamLength + shipRadius + hookRadius, maxBeamLength + shipRadius + hookRadius );
	}
	
	class PhysicalObject extends GameObject
	{
		Body body;
		protected Vec2 startPosition;
		
		PhysicalObject()
		{
			
		}
		
		public void addTo(World world)
		{
			
		}
		
		public Vec2 getPosition()
		{
			if (body != null)
				return body.getPosition();
			else
				return new Vec2(0, 0);
		}
		
		public void deInit()
		{
			if (body != null)
			{
				world.destroyBody(body);
				body = null;
			}
		}
		
		public void onCollisionStart(ContactPoint point, PhysicalObject other)
		{
			// Do nothing
		}
		
		public void onCollisionPersist(ContactPoint point, PhysicalObject other)
		{
			// Do nothing
		}
		
		public void onCollisionResult(ContactResult result, PhysicalObject other)
		{
			// Do nothing
		}
	}

	public void initPhysics()
	{
		// Create the world with bounds way larger than what the user sees
		// Horizontal is the Width
		// Vertical is the height
		
		AABB worldAABB = new AABB();
		worldAABB.lowerBound.set(-100.0f, -100.0f);
		worldAABB.upperBound.set(100.0f, 100.0f);
		// The world AABB of ±100 is larger than the visible area. With a scale of 7 on a 1024x800
		// canvas, the visible half-extents are about 73 by 57 units, so the walls and everything
		// inside them stay within bounds.
		world = new World(worldAABB, gravity, true);
		
		// Create the four walls surrounding the area
		walls = new Body[4];
		
		// Create the static body for the walls
		BodyDef wallBodyDef = new BodyDef();
		PolygonDef wallShapeDef = new PolygonDef();
		// All walls share a negative group index, and shapes with the same negative group never
		// collide with each other.
		wallShapeDef.filter.groupIndex = -1; // Do not collide with other walls
		
		//TODO: Change from using arrays to handling walls differently
		
		// Vertical walls
		wallShapeDef.setAsBox(wallThickness, (height/worldToScreenScale)*0.5f);
		
		// Each wall is pushed out by its own half thickness so its inner face lies exactly on the
		// screen edge. Example: the left wall centre is at -73.1 - 1 = -74.1.
		wallBodyDef.position.set(-(width/worldToScreenScale)*0.5f -wallThickness, 0.0f);
		walls[0] = world.createBody(wallBodyDef);
		walls[0].createShape(wallShapeDef);
		
		wallBodyDef.position.set((width/worldToScreenScale)*0.5f + wallThickness, 0.0f);
		walls[1] = world.createBody(wallBodyDef);
		walls[1].createShape(wallShapeDef);
		
		// Horizontal walls
		wallShapeDef.setAsBox( (width/worldToScreenScale)*0.5f, wallThickness );
		
		wallBodyDef.position.set(0, -(height/worldToScreenScale)*0.5f -wallThickness);
		walls[2] = world.createBody(wallBodyDef);
		walls[2].createShape(wallShapeDef);
		
		wallBodyDef.position.set(0, (height/worldToScreenScale)*0.5f + wallThickness);
		walls[3] = world.createBody(wallBodyDef);
		walls[3].createShape(wallShapeDef);
		
		// Create the collision handler
		contactHandler = new MyContactListener();
		world.setContactListener( contactHandler );
	}

	public void updatePhysics(float deltaTime)
	{
		// The world is stepped with the real frame time instead of a fixed step, so a slow frame
		// produces a larger integration step. The second argument is the solver iteration count.
		world.step(deltaTime, 8);
	}
	
	class MyContactListener implements ContactListener
	{
		private final int COLLISION_ADD = 1;
		private final int COLLISION_PERSIST = 2;
		private final int COLLISION_REMOVE = 3;
	    
	    public void add( ContactPoint p )
	    {
	    	// Notify entities of an impact
	    	notifyGameObjects(p, COLLISION_ADD);
	    	
	    	// Check whether the hook touched a possible target
	    	processContact( p );
	    }

	    public void persist( ContactPoint p )
	    {
	    	// Notify entities of an impact
	    	notifyGameObjects(p, COLLISION_PERSIST);
	    	
	    	// Check whether the hook touched a possible target
	    	processContact( p );
	    }

	    public void remove( ContactPoint p )
	    {
	    	// Notify entities that the contact ended
	    	notifyGameObjects(p, COLLISION_REMOVE);
	    }

	    public void result ( ContactResult r )
	    {
	    	PhysicalObject a = getObjectFromShape(r.shape1);
	    	PhysicalObject b = getObjectFromShape(r.shape2);
	    	
	    	// Both sides are notified, each with the other as argument. The other may be null for
	    	// bodies without a game object, such as walls.
	    	if (a != null) a.onCollisionResult(r, b);
	    	if (b != null) b.onCollisionResult(r, a); 
	    		
	    	spawnCollisionParticles(r);
	    }
	    
	    public void notifyGameObjects(ContactPoint p, int eventType)
	    {
	    	// Get relevant object from the points
	    	
	    	PhysicalObject a = getObjectFromShape(p.shape1);
	    	PhysicalObject b = getObjectFromShape(p.shape2);
	    	
	    	switch (eventType) {
	    	
	    	case COLLISION_ADD:
	    		if (a != null)	a.onCollisionStart(p, b);
	    		if (b != null) b.onCollisionStart(p, a);
	    		break;
	    		
	    	case COLLISION_PERSIST:
	    		if (a != null) a.onCollisionPersist(p, b);
	    		if (b != null) b.onCollisionPersist(p, a);
	    		break;
	    		
	    	default:
	    		break;
	    	
	    	}
	    }
	    
	    public void spawnCollisionParticles( ContactResult r )
	    {
	    	float impactStrength = calculateImpactStrength(r);
	    	
	    	// Impact strength is impulse per unit of combined mass. Below 20, fewer than two
	    	// particles are wanted and nothing is emitted; otherwise the count is clamped to
	    	// 12–64.
	    	int number = ceil(impactStrength / 10);
	    	
	    	// Identify quantity
	    	if ( number < 2) return;
	    	
	    	int actualNumber = ceil( constrain(number, 12, 64) );
	    	
	    	// Identify desired speed
	    	
	    	float speed = map( impactStrength, 0, 100, 10, 30 );
	    	
	    	FloatRange speedRange = new FloatRange( speed * 0.7f, speed * 1.3f );
	    	
	    	// Faster sparks live shorter. Example: speed 20 gives 0.5 s, and the range 0.2–0.8
	    	// clamps the extremes.
	    	float lifetime = constrain( 10 / speed, 0.2f, 0.8f );
	    	
	    	FloatRange lifetimeRange = new FloatRange( lifetime * 0.7f, lifetime * 1.3f );
	    	
	    	// Emit particles accordingly
	    	
	    	for (int i = 0; i < actualNumber; i++)
	    	{
	    		Particle p = collisionEmitter.emitParticle();
	    		p.position.set( r.position );
	    		p.velocity.normalize();
	    		p.velocity.mulLocal( speedRange.getRandom() );
	    		p.lifetime = lifetimeRange.getRandom();
	    	}
	    }
	    
	    public void processContact( ContactPoint p )
	    {
	    	// Process the contacted objects, and figure out if any of these would be suitable for a grapple hook
	    	
	    	Body a = p.shape1.getBody();
	    	Body b = p.shape2.getBody();
	    	
	    	// Targets are only collected while the left button holds the hook active and nothing
	    	// is hooked yet. Contacts with dead bots are never recorded.
	    	if ( playerShip.hookActive && playerShip.hookedBot == null) {
	    		// There is an active hook
	    		Body other = null;
	    		
	    		if ( a == playerShip.hook )
	    			other = b;
	    		else if (b == playerShip.hook)
	    			other = a;
	    		
	    		if ( other != null )
	    		{
	    			if ( other.getUserData() != null && other.getUserData() instanceof Bot )
	    			{
	    				Bot bot = (Bot)other.getUserData();
	    				if (bot.dead) return;
	    				
	    				// Add this bot as a possible target
	    				possibleTargets.add(new BotContact(bot, p));
	    			}
	    		}
	    		
	    	}
	    	
	    }
	}

	public PhysicalObject getObjectFromBody( Body body )
	{
		if (body == null) return null;
		if  (body.getUserData() != null && body.getUserData() instanceof PhysicalObject)
		{
			return (PhysicalObject)body.getUserData();
		}
		
		return null;
	}
	
	public PhysicalObject getObjectFromShape( Shape shape )
	{
		if (shape == null) return null;
		Object data = shape.getUserData();
		if (data != null && data instanceof PhysicalObject)
		{
			return (PhysicalObject)data;
		} else {
			// Shape user data wins. Otherwise the body's owner is used, which is how the
			// repulsor's sensor shape on the ship body resolves to the RepulsorBlast instead of
			// the ship.
			return getObjectFromBody( shape.getBody() );
		}
	}
	
	
	class PlayerShip extends Ship
	{
		// Player's ship entity
		// Has a grapple hook which can be used to tow around objects and enemies
		Body hook;
		DistanceJoint beamJoint;
		
		// Variables used for holding enemies by the hookActive
		boolean hookActive = false;
		Bot hookedBot = null;
		Joint hookJoint = null;
		
		// Variables used for controlling the distance the ship can expend
		float power = 180;
		float maxPower = 600;
		
		// Different abilities
		RepulsorBlast repulsor;
		
		// Methods /////////////////////
		PlayerShip()
		{
			maxHitpoints = playerHealth;
			hitpoints = maxHitpoints;
			radius = shipRadius;
			stickAroundTime = 6;
			
			repulsor = new RepulsorBlast( this );
			
			maxSpeed = 100;
		}

		public void addTo( World world )
		{
			// Initialize the ship's body
			BodyDef bodyDef = new BodyDef();
			bodyDef.position.set(0.0f, -10.0f);
			bodyDef.angularDamping = 0.9f;
			bodyDef.linearDamping = 3.0f;
			
			CircleDef shipShapeDef = new CircleDef();
			shipShapeDef.radius = shipRadius;
			shipShapeDef.density = shipDensity;
			shipShapeDef.friction = 0.7f;
			
			// Initialize the physical body
			body = world.createBody(bodyDef);
			body.createShape(shipShapeDef);
			body.setMassFromShapes();
			body.setUserData(this);
		
			// Initialize the hook's body and joint
			BodyDef hookBodyDef = new BodyDef();
			hookBodyDef.position.x = bodyDef.position.x;
			// The hook starts straight above the ship with the gap equal to the initial beam
			// length. Example: -10 - 2.5 - 1.0 - 3.5 = -17 on the y axis.
			hookBodyDef.position.y = bodyDef.position.y - shipRadius - hookRadius - initialBeamLength;
			hookBodyDef.linearDamping = 1.0f;
			hookBodyDef.angularDamping = 0.9f;
			hookBodyDef.fixedRotation = true;
			
			CircleDef hookShapeDef = new CircleDef();
			hookShapeDef.radius = hookRadius;
			hookShapeDef.density = hookDensity;
			// The hook is a sensor, so it reports contacts without pushing bodies. This is what
			// lets processContact collect targets while the hook passes through them.
			hookShapeDef.isSensor = true;
			
			// Initialize the physical body for the hook
			hook = world.createBody( hookBodyDef );
			hook.createShape(hookShapeDef);
			hook.setMassFromShapes();
			
			// Initialize the joint for the hook
			DistanceJointDef jointDef = new DistanceJointDef();
			// The joint is initialised from the two current world centres, so its rest length is
			// the spawn gap: 2.5 + 1.0 + 3.5 = 7 units. mouseWheel later adjusts m_length within
			// the clamped range.
			jointDef.initialize(body, hook, body.getWorldCenter(), hook.getWorldCenter() );
			jointDef.frequencyHz = 40.0f;
			beamJoint = (DistanceJoint) world.createJoint(jointDef);
			
			repulsor.addTo( world );
		}
		
		public void draw()
		{
			repulsor.draw();
			
			Vec2 start = playerShip.getPosition();
			Vec2 end = hook.getPosition();
			stroke(dead ? 180 : 100);
			line(start.x, start.y, end.x, end.y);
			
			// Draw the ship
			stroke(dead ? 180 : 0);
			fill(255);
			
			// Draw the ship
			pushMatrix();
			Vec2 center = body.getPosition();
			translate(center.x, center.y);
			rotate(body.getAngle());
			
			// Draw the ship's hull
			stroke(dead ? 180 : 0);
			ellipse(0, 0, radius*2, radius*2);
			rect(0, -radius/2, 1, radius);
			
			popMatrix();
			
			// Draw the ship's grapple hook
			pushMatrix();
			
			Vec2 pos = hook.getPosition();
			translate(pos.x, pos.y);
			rotate(hook.getAngle());
			
			if (dead) {
				stroke(180);
			} else if (hookActive) {
				stroke(255, 50, 50);
			} else {
				stroke(0);
			}
			
			ellipse(0, 0, hookRadius * 2, hookRadius * 2);
			rect(0, -0.5f, 1, 1);
			
			popMatrix();
		}
		
		public void handleInput()
		{
			if (dead) return;
			
			// Convert mouse displacement so far into force
			Vec2 force = new Vec2(mouseDx * mouseStrength, mouseDy * mouseStrength);
			body.applyForce(force, body.getWorldCenter());
			
			// Check if the user has the left button pressed.
			hookActive = mousePressed && mouseButton == LEFT;
			
			// Check if right mouse button has been clicked, this is for releasing the bot currently being swirled around
			if ( mousePressed && mouseButton == RIGHT && hookedBot != null)
			{
				// Release the bot
				releaseHookedObject();
			}
			
			// Check if the Space Bar is pressed
			if ( keyPressed && key == ' ' && repulsor.readyToFire() )
			{
				// The repulsor has been activated
				repulsor.fire();
			}
		}
		
		public void update(float deltaTime)
		{
			// The player stays visible for 6 seconds after dying. The game-over screen appears
			// when less than 1 second of that remains.
			if (dead && remainingStickAroundTime < 1)
			{
				goToGameOver();
			}
			
			// If the player is entangled with an object, continuously check if the object has died and if so, release
			if (hookedBot != null && (hookedBot.dead || dead))
			{
				releaseHookedObject();
			}
			
			if (dead) return;

			// Check if the hook has come into contact with anything
			if ( !possibleTargets.isEmpty() )
			{
				// Only the first recorded contact is used, and the list is cleared so stale
				// contacts from earlier steps cannot create a second joint. processContact stops
				// adding targets once hookedBot is set.
				BotContact b = possibleTargets.get(0);
				possibleTargets.clear();
				
				RevoluteJointDef jointDef = new RevoluteJointDef();
				
				jointDef.body1 = hook;
				jointDef.localAnchor1 = hook.getLocalCenter();
				jointDef.body2 = b.bot.body;
				// The anchor on the bot is the contact point converted into the bot's local frame,
				// so the bot swings from the spot where the hook touched it rather than from its
				// centre.
				jointDef.localAnchor2 = b.bot.body.getLocalPoint(b.contact.position);
				
				hookJoint = world.createJoint( jointDef );
				hookedBot = b.bot;
				// While isTractored is set, Bot.update skips steering and firing, the fuse
				// countdown pauses, and the repulsor ignores the bot.
				b.bot.isTractored = true;
			}
			
			// Update the repulsor
			repulsor.update(deltaTime);
		}
		
		public void releaseHookedObject()
		{
			// The precondition is that hookedBot and hookJoint are both non-null. Every caller in
			// this class checks hookedBot first.
			world.destroyJoint(hookJoint);
			hookJoint = null;
			hookedBot.isTractored = false;
			hookedBot = null;
		}
		
		public float getCollisionDamage( ContactResult r, PhysicalObject other )
		{
			if (other == null) return 0.0F;
			
			// A bot swung on the hook does not hurt the player it is tethered to.
			if (other == hookedBot) return 0.0F;
			
			return super.getCollisionDamage(r, other);
		}
		
		public void takeDamage(float amount, GameObject origin, int type)
		{
			// The player is immune to explosions, including those its own combos set off.
			if (type == EXPLOSIVE_DAMAGE)
				return;
			
			super.takeDamage(amount, origin, type);
		}
		
		public void heal(float amount)
		{
			if (!dead) hitpoints = constrain( hitpoints + amount, 0.0f, maxHitpoints);
		}
		
		public void gainPower( float amount )
		{
			power = constrain( power + amount, 0.0f, maxPower);
		}
		
		public void deInit()
		{
			// The hook joint is released before super.deInit destroys the ship's body, so the
			// joint does not outlive the body it links.
			if (hookedBot != null) releaseHookedObject();
			super.deInit();
		}
	}

	/**
	 * Draws the world on screen (without UI elements)
	 */
	public void drawWorld()
	{
		pushMatrix();
			translate( width/2, height/2 );
		
 		scale( worldToScreenScale );
 		strokeWeight( 2 / worldToScreenScale );
 		
 		rectMode(CENTER);
 		fill(255);
 		stroke(0);
		
 		entities.draw();
 		

		popMatrix();
	}

	/**
	 * Draw the UI on the Canvas.
	 */
	public void drawUI()
	{
		entities.drawUI();
		
		pushMatrix();
		translate( width / 2, 10 );

		textFont(font);
		textAlign(CENTER, TOP);
		textSize(24);
		fill(0);
		noStroke();
		text("SCORE: " + ceil(score), 0, 0 );
		
		popMatrix();
	}
	
	class Bot extends Ship
	{
		// Generic bouncing ball
		Weapon weapon;
		
		// Variables for Jbox2d shape definition
		protected float density = enemyShipDensity;
		protected float friction = 0.3f;
		protected float restitution = 0.5f;
		
		protected final float epsilon = 0.00001f;
		
		
		// Methods for steering behaviour
		Vec2 steeringVector;
		
		boolean canPursue = false;
		
		int points = 1;
		
		// Variables for explosions
		boolean aboutToExplode = false;
		float explosionCountdown = 0;
		int explosionComboCount = 1; //number of additive kills while on serial explosion mode
		
		Bot()
		{
			this(new Vec2(0.0f, 0.0f), 1.0f, 2.0f);
		}
		
		Bot(Vec2 startPosition, float radius, float maxHitpoints)
		{
			super();
			
			// A copy is kept so later changes to the caller's vector do not move the spawn point.
			// addTo clears it after use.
			this.startPosition = startPosition.clone();
			this.radius = radius;
			this.maxHitpoints = maxHitpoints;
			this.hitpoints = maxHitpoints;
			steeringVector = new Vec2(0,0);
			
			stickAroundTime = 5;
			
			maxThrust = 90000;
			maxSpeed = 40;
			
			enemiesStillAlive++;
		}
		
		Bot(Vec2 startPosition, float radius)
		{
			// Make hitpoints proportional to size
			// And round up to multiples of 10
			this( startPosition, radius, ceil( map( radius, 1, 4, 50, 200 ) / 10 ) * 10 );
		}
		
		
		public void addTo(World world)
		{
			// Initialize the body's definitions
			BodyDef bodyDef = new BodyDef();
			
			bodyDef.position.set(startPosition);
			// startPosition is cleared once the body exists. From then on, getPosition reads from
			// the body.
			startPosition = null;
			
			bodyDef.angularDamping = 0.2f;
			
			CircleDef shapeDef = new CircleDef();
			shapeDef.radius = radius;
			shapeDef.density = density;
			shapeDef.friction = friction;
			shapeDef.restitution = restitution;
			
			// Create the physical body
			body = world.createBody(bodyDef);
			body.createShape(shapeDef);
			body.setMassFromShapes();
			body.setUserData( this );
		}
		
		public void update(float deltaTime)
		{
			if (dead) return;
			
			// Update the explosion countdown and blow the bot up when it runs out
			if (aboutToExplode && !isTractored)
			{
				explosionCountdown -= deltaTime;
				if ( explosionCountdown <= 0)
				{
					die();
				}
			}
			
			// Don't apply any steering force if a hook is locked on the bot
			if (!isTractored) {
				steeringVector = calculateSteeringVector();
				
				limitVector(steeringVector, maxThrust);
				
				// Apply steering vector to body
				body.applyForce(steeringVector, body.getWorldCenter());
				
				if ( weapon != null )
				{
					if ( playerShip.getPosition().sub( getPosition() ).length() < getEngagementDistance() )
					{
						weapon.fire();
					}
				}
			}
			
			// Update Weapon
			if (weapon != null) weapon.update(deltaTime);
		}
		
		
		public Vec2 calculateSteeringVector()
		{
			// Override this method for more complicated bots
			Vec2 vector = new Vec2(0, 0);
			
			if (canPursue)
			{
				vector.addLocal( pursue(playerShip) );
			} else {
				vector.addLocal( seek(playerShip.getPosition()) );
			}

			// Separate <-- essential
			vector.addLocal( separate( 6, entities.getAll() ).mul(2) );
			
			return vector;
		}
		
		public Vec2 steer(Vec2 targetPoint, float slowRadius)
		{
			// Implement seek and arrive behaviours
			float controlFactor = 0.1f;
			float fixedDeltaTime = 1.0f / 60.0f;
			
			Vec2 vector = targetPoint.sub( getPosition() );
			
			float length = vector.length();
			
			// A zero-length offset cannot be normalised, so being exactly on the target yields no
			// force.
			if (length > 0)
			{
				// Normalize the vector
				vector.normalize();
				
				// Calculate length of desired velocity
				if ( slowRadius == 0 || length > slowRadius )
					vector.mulLocal(maxSpeed);
				else
					vector.mulLocal( maxSpeed * length / slowRadius );
				
				// Get difference between current velocity and desired
				vector = vector.sub( body.getLinearVelocity() ).mul(controlFactor);
				
				// Represent as force
				vector.mulLocal( body.getMass() / fixedDeltaTime );
				
				// Limit thrust to max thrust
				float f = vector.length();
				if (f > maxThrust)
				{
					vector.normalize();
					vector.mulLocal(maxThrust);
				}
			} else {
				// Return zero vector
				vector = new Vec2(0,0);
			}
			
			return vector;
		}
		
		public Vec2 steer(Vec2 targetPoint)
		{
			return steer(targetPoint, 0);
		}
		
		public Vec2 seek(Vec2 target)
		{
			return steer(target);
		}
		
		public Vec2 flee(Vec2 target)
		{
			return steer(target).negate();
		}
		
		public Vec2 arrive(Vec2 target, float slowRadius)
		{
			return steer(target, slowRadius);
		}
		
		public Vec2 separateOld(float radius, List<GameObject> entities)
		{
			float fixedDeltaTime = 1.0f / 60.0f;
					
			Vec2 targetPoint = new Vec2(0,0);
			
			for (GameObject o : entities)
			{
				if ( !(o instanceof Bot) ) continue;
				
				Bot b = (Bot)o;
				
				Vec2 vector = getPosition().sub( b.getPosition() );
				float length = vector.length() - this.radius - b.radius;
				
				if (length > radius)
					continue;
				
				vector.normalize();
				
				
				// The gap is floored to avoid division by zero. The weight grows as
				// 1/relativeLength², so a neighbour at half the radius counts four times.
				float relativeLength = max( length, 0.0001f ) / radius;
				vector.mulLocal( 1 / ( relativeLength * relativeLength ) );
				
				
				targetPoint.addLocal(vector);
			}
			
			targetPoint.mulLocal(maxSpeed);
			targetPoint.mulLocal( body.getMass() / fixedDeltaTime );
			
			return targetPoint;
		}
		
		public Vec2 separate(float radius, List<GameObject> entities, Class className)
		{
			float fixedDeltaTime = 1.0f / 60.0f;
			Vec2 targetPoint = new Vec2(0,0);
			
			int count = 0;
			
			for (GameObject o : entities)
			{
				if ( !className.isInstance(o) ) continue;
				if ( o == this ) continue;
				
				assert ( (o instanceof Ship) )  : "Can't execute separation behaviour against an entity that isn't a Ship";
				Ship b = (Ship)o;
				
				Vec2 vector = getPosition().sub( b.getPosition() );
				
				// Get projected distance
				float length = vector.length() - this.radius - b.radius;
				
				// Shapes that overlap (length ≤ 0) or lie beyond the radius are ignored. The push
				// is inversely quadratic in the surface gap, so nearer neighbours dominate the
				// direction.
				if (length > 0 && length < radius)
				{
					vector.normalize();
					vector.mulLocal( 1/ (length * length) );
					targetPoint.addLocal(vector);
					
					count++;
				}
				
			}
			
			// Convert the separation direction into a force to be applied to this entity
			if (targetPoint.length() > 0)
			{
				targetPoint.normalize();
				targetPoint.mulLocal( maxSpeed );
				targetPoint.subLocal( body.getLinearVelocity() );
				targetPoint.mulLocal( body.getMass() / fixedDeltaTime );
				
				if ( targetPoint.length() > maxThrust )
				{
					targetPoint.normalize();
					targetPoint.mulLocal( maxThrust );
				}
			}
			
			return targetPoint;
		}
		
		public Vec2 separate(float radius, List<GameObject> entities)
		{
			return separate(radius, entities, Bot.class);
		}
		
		public Vec2 align(float radius, List<GameObject> entities)
		{
			float fixedDeltaTime = 1.0f / 60.0f;
			Vec2 targetPoint = new Vec2(0, 0);
			
			int count = 0;
			
			for (GameObject o : entities)
			{
				if ( !(o instanceof Bot) ) continue;
				if ( o == this ) continue;
				
				Bot b = (Bot)o;
				
				Vec2 vector = getPosition().sub( b.getPosition() );
				
				// Get projected distance
				float length = vector.length();
				
				if (length < radius)
				{
					targetPoint.addLocal( b.body.getLinearVelocity() );
					count++;
				}
			}
			
			// Averaging neighbour velocities only matters for the direction, because the sum is
			// normalised afterwards.
			if (count > 0)
				targetPoint.mulLocal( 1 /( (float)count ) );
			
			if (targetPoint.length() > 0)
			{
				targetPoint.normalize();
				targetPoint.mulLocal( maxSpeed );
				targetPoint.subLocal( body.getLinearVelocity() );
				targetPoint.mulLocal( body.getMass() / fixedDeltaTime );
				
				if ( targetPoint.length() > maxThrust )
				{
					targetPoint.normalize();
					targetPoint.mulLocal( maxThrust );
				}
			}
			
			return targetPoint;
		}
		
		public Vec2 pursue(Ship ship)
		{
			// The prediction horizon is the distance divided by the target's top speed. Example:
			// 50 units at speed 100 aims 0.5 s ahead along the target's velocity.
			float predictionTime = getPosition().sub(ship.getPosition()).length() / ship.maxSpeed;
			Vec2 targetPosition = ship.getPosition().add( ship.body.getLinearVelocity().mul(predictionTime) );
			return seek(targetPosition);
		}
		
		public void draw()
		{
			pushMatrix();
			
			// Get center position
			Vec2 center = body.getPosition();
			
			translate( center.x, center.y );
			
			if ( !dead )
			{
				drawSteeringVector();
			}
			
			rotate( body.getAngle() );
			
			drawHull();
			
			if ( weapon != null && !dead)
				weapon.draw();
			
			if (!dead && aboutToExplode)
			{
				// Draw an ellipse to represent countdown to explosion
				noFill();
				stroke(255, 20, 20);
				// The ring is at least 1.5 units outside the hull, or 20% larger for big bots.
				float len = max( radius * 2.4f, radius * 2 + 1.5f );
				ellipse(0, 0, len, len);
			}
			
			popMatrix();
		}
		
		public void drawHull()
		{
			// Draw the ship
			if (!dead)
			{
				stroke(0);
				fill( 255 );
			} else {
				stroke(180, getDeathlyAlpha() );
				noFill();
			}
			
			// Draw the ship's hull
			ellipse(0, 0, radius*2, radius*2);
			rectMode(CENTER);
			// Draw the health bar as a black stick
			rect(0, -radius / 2, 1, radius );
			// Paint the hull with a function of the hitpoints, so that the bar keeps shrinking and not the box
			fill(255, 50, 50);
			if (!dead)
			{
				noStroke();
				rect(0, -radius / 2, 0.8f, map( hitpoints, 0, maxHitpoints, radius, 0 ) );
			}
		}
		
		public void drawHitpoints()
		{
			fill(0);
			textAlign(CENTER, BASELINE);
			textFont(font);
			
			pushMatrix();
			
			translate( 0, -radius - 6/worldToScreenScale);
			scale(1/worldToScreenScale);
			textSize(24);
			text( ceil( hitpoints ), 0, 0 );
			
			popMatrix();
		}
		
		public void drawSteeringVector()
		{
			// Drawn length is the hull radius plus up to 2.5 units, in proportion to how much of
			// maxThrust is used.
			float visibleMag = radius + map( steeringVector.length() / maxThrust, 0, 1, 0, 2.5f );
			
			Vec2 steeringOrientation = steeringVector.clone();
			steeringOrientation.normalize();
			steeringOrientation.mulLocal(visibleMag);
			
			stroke(50, 50, 255);
			line(0, 0, steeringOrientation.x, steeringOrientation.y);
		}
		
		public float getDeathlyAlpha()
		{
			// Alpha fades from 255 to 0 over the remaining stick-around time.
			return map( constrain( remainingStickAroundTime / stickAroundTime, 0, 1), 0, 1, 0, 255);
		}
		
		public float getEngagementDistance()
		{
			return radius * 2 + 2.5f; 
		}
		
		public void die(float damage, GameObject origin, int type)
		{
			// A bot that is already fused dies for real on the second call. Without this, its own
			// countdown would relight the fuse forever.
			if (!aboutToExplode)
			{
				// Check if this kill should trigger a count-down to explosion
				if ( type == EXPLOSIVE_DAMAGE || ((origin instanceof Bot) && ((Bot)origin).aboutToExplode) )
				{
					// The explosion should continue
					
					// If this explosion was from another enemy, add that enemy's combo count to this bot's
					if (origin instanceof Bot)
					{
						// Combos add up along the chain. Example: A (combo 1) kills B, so B has 2;
						// B kills C, so C has 1 + 2 = 3, and C scores points × 3.
						explosionComboCount += ((Bot)origin).explosionComboCount;
					}
					
					lightTheFuse(1.0f);
					return;
				}
				
				// If this unit's explosion is not triggered by another one, reset the combo counter
				if (origin instanceof Bot)
					explosionComboCount = 1;
			}
			
			// Bot should truly die
			explode();
			
			// Stop Colliding with bodies
			Shape s = body.getShapeList();
			while( s != null )
			{
				// Clearing the mask bits makes the wreck's shapes collide with nothing while it
				// lingers for stickAroundTime.
				s.getFilterData().maskBits = 0;
				s = s.getNext();
			}
				
			awardPoints( points * explosionComboCount, explosionComboCount, getPosition() );
			
			// This matches the increment in the Bot constructor. The Director uses this count to
			// pause waves and to speed up the timer when no enemies are left.
			enemiesStillAlive--;
			
			// Sometimes, spawn a pickup
			maybeSpawnPickup();
			
			super.die(damage, origin, type);
		}
		
		public void lightTheFuse(float time)
		{
			aboutToExplode = true;
			explosionCountdown = time;
			// Hitpoints are set to 1 so the bot is still alive and can take a later lethal hit
			// during the countdown.
			hitpoints = 1;
		}

		public void explode()
		{
			// Create an explosion
			super.explode(explosionComboCount);
		}
		
		public void maybeSpawnPickup() {}

		// Utility Methods
		public void limitVector( Vec2 vector, float maxLength)
		{
			if ( vector.length() > maxLength )
			{
				vector.normalize();
				vector.mulLocal(maxLength);
			}
		}
	}
	
	/**
	 * Enemy that rushes at the player and explodes at the end
	 */
	class Kamikaze extends Bot
	{
		Kamikaze( Vec2 startPosition, float radius, float maxHitpoints)
		{
			super(startPosition, radius, maxHitpoints);
			maxThrust = 70000;
			maxSpeed = 70;
			baseColor = color(255, 50, 50);
			points = 20;
			explosionDamage = 50;
			explosionRadiusFactor = 3;
			explosionImpulse = 5000;
		}
		
		Kamikaze( Vec2 startPosition, float radius)
		{
			this( startPosition, radius, 10.0F );
		}
		
		public void onCollisionResult(ContactResult r, PhysicalObject other)
		{
			if ( !dead && other instanceof PlayerShip )
			{
				// Cause damage to the target
				((PlayerShip)other).takeDamage( explosionDamage, this, KAMIKAZE_DAMAGE );
				
				// Explode
				aboutToExplode = true;
				die();
			} else {
				super.onCollisionResult(r, other);
			}
		}
		
		public void drawHull()
		{
			// Draw the ship
			if (!dead)
			{
				stroke(150, 0, 0);
				fill( 255, 50, 50 );
			} else {
				stroke(180, getDeathlyAlpha() );
				noFill();
			}
			
			// Draw the ship's hull
			rectMode(CORNER);
			
			float rectRadius = radius * 0.9f;
			
			rect( -rectRadius, -rectRadius, rectRadius * 2, rectRadius * 2);
			rotate(radians(45));
			rect( -rectRadius, -rectRadius, rectRadius * 2, rectRadius * 2);
			ellipse(0, 0, radius*2, radius*2);
		}
	}
	
	// Simple melee unit
	class Lancer extends Bot {
		Lancer( Vec2 startPosition, float radius, float maxHitpoints)
		{
			super(startPosition, radius, maxHitpoints);
			baseColor = color(100, 100, 255);
			points = 10;
		}
		
		public void drawHull()
		{
			// Draw the ship's hull
			float hpRatio = 1.0f - hitpoints / maxHitpoints;
			
			// Draw the ship
			if (!dead)
			{
				stroke( lerpColor( color(10, 10, 170), color(170, 10, 10), hpRatio ) );
				fill( 255 );
			} else {
				stroke(180, getDeathlyAlpha() );
				noFill();
			}
			
			// Draw the ship's hull
			ellipse(0, 0, radius*2, radius*2);
			
			rotate(radians(45));
			
			if (!dead)
			{
				int bodyColor = lerpColor( baseColor, color(255, 50, 50), hpRatio);
				stroke(bodyColor);
				fill(bodyColor);
			}
			
			rectMode(CENTER);
			rect( 0, 0, radius / 1.05f, radius / 1.1f );
		}
	}
	
	/**
	 * Enemy that spawns Kamikazes
	 */
	class Mothership extends Bot
	{
		Vec2 desiredPosition;
		float spawnPeriod = 10;
		float remainingSpawnCooldown = 5;
		
		Vec2 nextKamikazePosition;
		float nextKamikazeRadius;
		
		float minSpawnGap = 1;
		
		Mothership()
		{
			
		}
		
		Mothership( Vec2 startPosition, float radius, float maxHitpoints)
		{
			super(startPosition, radius, maxHitpoints);
			
			// This aliases startPosition before addTo clears the field, so the Mothership keeps
			// arriving at its spawn point.
			desiredPosition = this.startPosition;
			
			density = 300;
			
			maxThrust = 900000;
			maxSpeed = 30;
			baseColor = color(255, 179, 0);
			
			points = 100;
			
			spawnPeriod = random(8,10);
			remainingSpawnCooldown = spawnPeriod + random(0, 5);

			nextKamikazeRadius = random(1,2);
			nextKamikazePosition = pickKamikazePosition( minSpawnGap, nextKamikazeRadius );
		}
		
		Mothership( Vec2 startPosition, float radius)
		{
			this( startPosition, radius, 500.0f );
		}
		
		public void update(float deltaTime)
		{
			if (!dead && !isTractored)
			{
				// Spawn out kamikazes
				remainingSpawnCooldown -= deltaTime;
				
				if (remainingSpawnCooldown <= 0)
				{
					// The stored offset is relative to the Mothership. The world position is added
					// only at spawn time and then replaced with a fresh offset, so the preview
					// line stays relative.
					nextKamikazePosition.addLocal( getPosition() );
					spawnKamikaze(nextKamikazePosition, nextKamikazeRadius);
					nextKamikazeRadius = random( 1, 2 );
					nextKamikazePosition.set( pickKamikazePosition( minSpawnGap, nextKamikazeRadius ) );
					
					// Any overshoot below zero is carried into the next period so the spawn rhythm
					// does not drift with frame length.
					remainingSpawnCooldown = spawnPeriod + remainingSpawnCooldown;
				}
			}
			
			super.update(deltaTime);
		}
		
		public Vec2 calculateSteeringVector()
		{
			Vec2 vector = arrive( desiredPosition, 20 );
			
			// Separate <-- essential
			vector.addLocal( separate( 3, entities.getAll(), Mothership.class ).mul(2) );
			
			return vector;
		}
		
		public void draw()
		{
			if (!dead) drawNextKamikaze();
				
			super.draw();
		}
		
		public void drawHull()
		{
			// Draw the ship
			if (!dead)
			{
				stroke(0);
				fill( baseColor );
			} else {
				stroke(180, getDeathlyAlpha() );
				noFill();
			}
			
			// Draw the ship's hull
			ellipse(0, 0, radius*2, radius*2);
			rectMode(CENTER);
			// Draw the health bar as a black stick
			rect(0, -radius / 2, 1, radius );
			// Paint the hull with a function of the hitpoints, so that the bar keeps shrinking and not the box
			fill(255, 50, 50);
			if (!dead)
			{
				noStroke();
				rect(0, -radius / 2, 0.8f, map( hitpoints, 0, maxHitpoints, radius, 0 ) );
			}
		}
		
		public void drawNextKamikaze()
		{
			pushMatrix();
				// Get center position
				Vec2 center = body.getPosition();
				translate( center.x, center.y );
				
				float progress = constrain( remainingSpawnCooldown / spawnPeriod,  0, 1);
				stroke(255, 50, 50, map( progress, 0, 1, 255, 0 ));
				fill(255, 50, 50, map( progress, 0, 1, 255, 0 ));
				
				line(0, 0, nextKamikazePosition.x, nextKamikazePosition.y);

				float rad = nextKamikazeRadius * (1 - progress) * 2;
				
				ellipse( nextKamikazePosition.x , nextKamikazePosition.y, rad, rad );
			popMatrix();
		}
		
		public void spawnKamikaze(Vec2 pos, float radius)
		{
			Kamikaze k = new Kamikaze( pos, radius );
			entities.add( k );
		}
		
		public Vec2 pickKamikazePosition( float radiusGap, float radius )
		{
			// The offset sits at the hull radius plus the gap plus the kamikaze radius, so the new
			// kamikaze spawns just clear of the hull. Example: 6 + 1 + 1.5 = 8.5 units, at a
			// random angle.
			Vec2 vec = new Vec2( 0, this.radius + radiusGap + radius );
			
			vec = rotateVector( vec, radians( random(0, 360) ) );
			
			return vec; 
		}
		
		public void maybeSpawnPickup()
		{
			// TODO: Dont always spawn pickup
			Vec2 posOffset = new Vec2( random( -radius * 0.8f, radius * 0.8f), random( -radius * 0.8f, radius*0.8f) );
			HealthPickup p = new HealthPickup( getPosition().addLocal(posOffset) );
			entities.add( p );
		}
	}



	/**
	 * Area of effect damage
	 *
	 */
	class Explosion extends GameObject
	{
	
		Vec2 position;
		
		// Visual Attributes
		float radius;
		
		// Area of effect properties
		float impulse;
		float damage;
		float impulseFalloff; // Factor applied to impulse the further from the centre. 1 means no falloff. 0 means zero impulse at sides.
		float damageFalloff; // Factor applied to damage the further from the centre. 1 means no falloff. 0 means zero damage at sides.
		
		// Lifetime
		float lifetime;
		float remainingLifetime;
		
		// Misc other attributes
		int fillColor = color(255, 100, 100);

		GameObject creator = null;
		
		protected boolean damageDone = false;
		
		Explosion()
		{
			radius = 1;
			impulse = 4000;
			damage = 5;
			
			impulseFalloff = 1; //TODO: implement linear interpolation
			damageFalloff = 1;
			
			lifetime = 5;
			remainingLifetime = lifetime;
		}
		
		public void setLifetime(float time)
		{
			lifetime = time;
			remainingLifetime = time;
		}

		public void update(float deltaTime)
		{
			if (lifetime > 0)
				remainingLifetime -= deltaTime;
			
			if (remainingLifetime <= 0)
			{
				die();
			}
			
			// Damage and impulse are applied once, on the first update. The explosion then only
			// fades out for the remainder of its lifetime.
			if (damageDone) return;
			else
			{
				// Get all entities in the area
				WorldQuery entities = queryEntitiesInRange();
				
				// Apply effects depending on the entity
				for (PhysicalObject o : entities)
				{
					if (o.dead || o.body == null) continue; // don't do anything to the dead
					
					if (!(o instanceof Ship)) continue;
					
					Ship s = (Ship)o;
					
					Vec2 direction = s.getPosition().sub( position );
					float gap = direction.length();
					
					// The AABB query returns shapes whose boxes overlap the area. This check keeps
					// only ships whose circle actually reaches the blast circle.
					if (gap > radius + s.radius) continue; // Only worry about the entities inside the radius
					
					direction.normalize();
					
					// Apply impulse
					s.body.applyImpulse(direction.mul( impulseAtDistance( gap ) ), s.getPosition());
					
					// Apply damage
					s.takeDamage( damageAtDistance(gap), creator, EXPLOSIVE_DAMAGE);
				}
				
				damageDone = true;
			}
		}
		
		public void draw()
		{
			pushMatrix();
				translate( position.x, position.y );
				float alpha = map( max( remainingLifetime / lifetime, 0 ), 0, 1, 5, 200);
				fill(fillColor, alpha);
				noStroke();
				ellipse(0, 0, radius * 2, radius * 2);
			popMatrix();
		}
		
		public WorldQuery queryEntitiesInRange()
		{
			AABB box = new AABB();
			box.lowerBound = new Vec2( position.x - radius, position.y - radius );
			box.upperBound = new Vec2( position.x + radius, position.y + radius );
			
			// Duplicates are disabled because one object can own several shapes; the player also
			// carries a repulsor sensor. At most 50 shapes are returned.
			return new AABBQuery( box, world, false, 50);
		}
		
		public float damageAtDistance( float distance )
		{
			return damage * lerp( 1, damageFalloff, min( distance / radius, 1 ) );
		}
		
		public float impulseAtDistance( float distance )
		{
			return impulse;
		}
	}

	class Weapon extends GameObject
	{
		
		Ship owner;
		
		boolean firing = false;
		
		Weapon(Ship owner)
		{
			this.owner = owner;
		}
		
		public void fire()
		{
			
		}
		
		public boolean readyToFire()
		{
			return true;
		}
	}



	class RepulsorBlast extends PhysicalObject
	{
		// The blast is effectively projected around the player. Any ships with physical bodies in range will be hurled away.
		
		float duration = 5;
		float cooldown = 0.001f;
		
		float cost = repulsorCost;
		
		/**
		 * The base force of 1,800,000 is applied at the attenuation distance.
		 */
		float force = 3000 * 600;
		float effectRadius = 50;
		float distanceAttenuationFactor = 30;
		
		float remainingCooldown = 0;
		float remainingDuration = 0;
		
		boolean firing = false;
		
		PlayerShip owner;
		
		RepulsorBlast(PlayerShip player)
		{
			owner = player;
		}
		
		public boolean readyToFire()
		{
			// Firing needs power of at least the cost, no active blast, and an expired cooldown.
			// Power is deducted once, when the blast starts.
			if ( !firing && (remainingCooldown <= 0) && (owner.power >= cost) )
				return true;
			else
				return false;
		}
		
		public void fire()
		{
			// Spend Power level
			owner.power -= cost;
			
			// Activate the repulsor and reset the duration countdown
			firing = true;
			remainingDuration = duration;
		}
		
		public void update(float deltaTime)
		{
			if (owner.dead)
			{
				firing = false;
				return; // Never progress repulsor if the ship's dead
			}
			
			// Update the effect's duration / cooldown
			if (firing)
			{
				remainingDuration -= deltaTime;
				if (remainingDuration <= 0)
				{
					// Stop firing and reset the cooldown timer
					firing = false;
					remainingDuration = 0;
					remainingCooldown = cooldown;
				}
			} else if (remainingCooldown > 0)
			{
				// Just lower the cooldown
				remainingCooldown -= deltaTime;
			}
		}
		
		public void onCollisionStart(ContactPoint point, PhysicalObject other)
		{
			if (firing)
			{
				applyEffectTo(other);
			}
		}
		
		public void onCollisionPersist(ContactPoint point, PhysicalObject other)
		{
			if (firing)
			{
				applyEffectTo(other);
			}
		}
		
		public void applyEffectTo(PhysicalObject other)
		{
			if ( other == null ||
				other == owner ||
				other == this ||
				other.body == null
				) return;
			
			// Hooked ships are exempt, so the repulsor never tears away the bot the player is
			// holding.
			if (other instanceof Ship && ((Ship)other).isTractored)
				return;
			
			// Calculate distance to owner
			Vec2 dist = other.body.getWorldCenter().sub( owner.body.getWorldCenter() );
			
			// Calculate new horizontal distance
			float effectDistance = max( dist.length(), 0.00001f  ) / distanceAttenuationFactor;
			
			// Calculate force of effect based on distance between objects
			float forceAtDistance = force / (effectDistance * effectDistance);
			
			// Convert to vector
			dist.normalize();
			dist.mulLocal(forceAtDistance);
			
			// Apply effect
			other.body.applyForce(dist, other.body.getWorldCenter());
			
		}
		
		public void draw()
		{
			if (!firing) return; 
			
			pushMatrix();
				
				Vec2 center = owner.getPosition();
				translate( center.x, center.y);
				
				float maxAlpha = 120;
				float timeRange = 1;

				float alpha = maxAlpha;
				if (remainingDuration < timeRange)
				{
					alpha *= constrain( remainingDuration / timeRange, 0, 1);
				}
				
				fill(100, 100, 255, alpha);
				noStroke();
				ellipse(0, 0, effectRadius * 2, effectRadius * 2);
			popMatrix();
		}
		
		public void addTo(World world)
		{
			
			CircleDef repulsorDef = new CircleDef();
						
			repulsorDef.radius = effectRadius;
			// Zero density keeps the 50-unit sensor from adding mass when the owner's mass is
			// computed from its shapes.
			repulsorDef.density = 0.0f; // Ship's shape attached has mass
			repulsorDef.isSensor = true;
			
			Shape s = owner.body.createShape(repulsorDef);
			// The sensor is attached to the owner's body, so it moves with the ship. Its user data
			// routes contact callbacks to this object rather than to the ship.
			s.setUserData(this);
		}
	}

	class PulseWeapon extends Weapon
	{
		
		float damage = 10;
		float damageRadius = 3;
		float warmupTime = 0.3f;
		float cooldownTime = 0.8f;
		
		float warmupTimeRemaining = 0;
		float cooldownTimeRemaining = 0;
		
		boolean firing = false;
		
		PulseWeapon(Bot owner)
		{
			super(owner);
		}
		
		public void fire()
		{
			if ( (cooldownTimeRemaining > 0) || firing )
				return;
			
			firing = true;
			warmupTimeRemaining = warmupTime;
		}
		
		public void update(float deltaTime)
		{
			if (firing)
			{
				warmupTimeRemaining -= deltaTime;
				if (warmupTimeRemaining <= 0)
				{
					warmupTimeRemaining = 0;
					// Fire and reset cooldown
					cooldownTimeRemaining = cooldownTime;
					firing = false;
				}
			} else {
				if (cooldownTimeRemaining != 0)
				{
					cooldownTimeRemaining -= deltaTime;
					if (cooldownTimeRemaining < 0)
						cooldownTimeRemaining = 0;
				}
			}
		}
		
		public void draw()
		{
			if ( firing )
			{
				// Draw warning
				noFill();
				stroke(255, 50, 50);
				ellipse(0, 0, damageRadius * 2, damageRadius * 2);
			}
		}
	}
	
	
	/**
	 * Simple wrapper class containing the target bot and an approximate location for
	 * the contact
	 */
	class BotContact {
		Bot bot;
		ContactPoint contact;
		
		BotContact( Bot bot, ContactPoint contact)
		{
			this.bot = bot;
			this.contact = contact;
		}
	}
	
	/**
	 * Wave controller
	 */
	class Director extends GameObject
	{
		protected float gameTime = 0;
		protected float nextWaveTime = 0;
		
		float waveInterval = 20;
		float waveRating = 70; // initial wave rating
		int waveNumber = 0;

		int maxEnemies = 40;
		int maxShipsPerWave = 30; // hard limit to number of ships spawned every wave
		float linearGrowth = 10;
		float exponentialGrowth = 1.01f;
		
		protected List<ShipTemplate> templates;
		
		Director()
		{
			drawOnUI = true;
			
			templates = new ArrayList<ShipTemplate>();
			
			// WARNING: maxThrust set by these templates must be a large number. The steering algorithm is very weak
			
			addTemplate( "lancer", new LancerFactory(), 1.5f, 4, 20, 50, 90000, 50, 10, 7 );
			addTemplate( "kamikaze", new KamikazeFactory(), 1, 2, 7, 10, 70000, 70, 30, 5 );
			addTemplate( "mothership", new MothershipFactory(), 5, 7, 500, 500, 900000, 30, 50, 2 );
		}
		
		public void update(float deltaTime)
		{
			
			// No waves spawn while more than 40 enemies are alive, and the wave timer also stops.
			if (enemiesStillAlive > maxEnemies) return;
		
			if (enemiesStillAlive > 0)
				gameTime += deltaTime;
			else
				gameTime += deltaTime * 2.5f;
			
			if ( nextWaveTime <= gameTime )
			{
				// Spawn Wave Of enemies
				spawnWave(waveRating);
				
				// Update rating to be ever so more difficult
				waveRating = waveRating + linearGrowth;
				// Difficulty grows linearly then by 1%. Example: 70 becomes (70 + 10) × 1.01 =
				// 80.8.
				waveRating *= exponentialGrowth;
				
				nextWaveTime = gameTime + waveInterval;
			}
		}
		
		public void spawnWave(float rating)
		{
			waveNumber++;
			
			float pointsLeft = rating;
			
			int shipsTotal = 0; // used for hard limiting the total number of enemies to maxShipsPerWave
			
			while( pointsLeft > 0 && shipsTotal < maxShipsPerWave )
			{
				// Generate the list of candidates
				ShipTemplate t = pickRandomTemplate(pointsLeft);
				if (t == null) break;
				
				// Find a suitable number of enemies from this type given the maximum
				// for the given spawn
				int count = min( floor( pointsLeft / t.averageRating  ), t.maxShips );

				// Get a location where to spawn the ships
				Vec2 center = new Vec2( random(t.maxRadius + 1, worldHalfWidth - t.maxRadius - 1) * randomSign(), random(t.maxRadius + 1, worldHalfHeight - t.maxRadius - 1) * randomSign() );
				// Get spawn width and height
				float spawnWidth = random( t.maxRadius * sqrt(count) * 2, t.maxRadius * count * 2 );
				float spawnHeight = random( t.maxRadius * sqrt(count) * 2, t.maxRadius * count * 2 );
				
				// Schedule the creation of the new ships with ShipSpawner
				float spawnDelay = random( 0, waveInterval / 2);
				
				float delayRange = 1;
				float maxDuration = 3;
				
				// Spawn ships
				for (int i = 0; i < count; i++)
				{
					float shipRadius = random(t.minRadius, t.maxRadius);
					
					// Define hitpoints as a function of radius
					float shipHitpoints = map( shipRadius, t.minRadius, t.maxRadius, t.minHitpoints, t.maxHitpoints );
					
					Vec2 pos = new Vec2( random( 0, spawnWidth ), random( 0, spawnHeight) );
					
					pos.addLocal(center);
					
					// Each position is clamped so the whole circle starts inside the walls.
					pos.x = constrain( pos.x, -worldHalfWidth + shipRadius, worldHalfWidth - shipRadius );
					pos.y = constrain( pos.y, -worldHalfHeight + shipRadius, worldHalfHeight - shipRadius );
					
					Ship s = t.factory.newShip(pos, shipRadius, shipHitpoints);
					
					s.maxThrust = t.thrust;
					s.maxSpeed = t.speed;
					
					// Each ship appears after the wave delay plus up to 1 s of jitter, then grows
					// in over 3 s before it is added.
					entities.add( new ShipSpawner(s, spawnDelay + random(0, delayRange), maxDuration) );
					
					shipsTotal++;
					
					if (shipsTotal >= maxShipsPerWave)
						return;
					
				}
				
				pointsLeft -= count * t.averageRating;
			}
		}
		
		public void addTemplate( String debugName, ShipFactory factory, float minRadius, float maxRadius, float minHitpoints, float maxHitpoints, float thrust, float speed, float averageRating, int maxShips)
		{
			ShipTemplate template = new ShipTemplate(debugName, factory, minRadius, maxRadius, minHitpoints, maxHitpoints, thrust, speed, averageRating, maxShips);
			templates.add(template);
		}
		
		public ShipTemplate pickRandomTemplate(float maxRating)
		{
			List<ShipTemplate> list = new ArrayList<ShipTemplate>();
			
			for ( ShipTemplate t : templates )
				if ( t.averageRating <= maxRating )
					list.add(t);
			
			if (list.size() > 0)
			{
				// The float is truncated to an index in [0, size), since random excludes its upper
				// bound.
				int index = PApplet.parseInt( random(0, list.size()) );
				return list.get(index);
			}
			else
				return null;
		}

		public void drawUI()
		{
			pushMatrix();
			rectMode(CORNER);
			
			int margin = 10;
			
			// The bar shows the fraction of the wave interval still remaining.
			float progress = constrain( (nextWaveTime - gameTime) / waveInterval, 0, 1);
			
			float barWidth = 100;
			float barHeight = 10;
			translate( width - barWidth - margin , margin);
			
			rectMode(CORNER);
			stroke(0);
			fill(255);
			rect(0, 20, barWidth, barHeight);
			
			noStroke();
			fill(50, 50, 50);
			rect(0, 20, barWidth * progress, barHeight);
						
			textFont(font);
			textAlign(LEFT, TOP);
			textSize(20);
			fill(0);
			text("WAVE: " + waveNumber, 0, 0);
			
			popMatrix();
		}
	}
	
	class ShipTemplate
	{
		String debugName;
		ShipFactory factory;
		float minRadius;
		float maxRadius;
		float minHitpoints;
		float maxHitpoints;
		float thrust;
		float speed;
		float averageRating;
		int maxShips;
		
		ShipTemplate( String debugName, ShipFactory factory, float minRadius, float maxRadius, float minHitpoints, float maxHitpoints, float thrust, float speed, float averageRating, int maxShips)
		{
			this.debugName = debugName;
			this.factory = factory;
			this.minRadius = minRadius;
			this.maxRadius = maxRadius;
			this.minHitpoints = minHitpoints;
			this.maxHitpoints = maxHitpoints;
			this.thrust = thrust;
			this.speed = speed;
			this.averageRating = averageRating;
			this.maxShips = maxShips;
		}
	}
	
	public float randomSign()
	{
		if ( random(0,1) > 0.5f )
			return 1;
		else
			return -1;
	}
	
	class ShipSpawner extends GameObject
	{
		// Spawns a Ship gradually
		
		Ship shipToSpawn;
		float spawnDelay;
		float spawnDuration;
		float elapsedTime = 0;
		
		ShipSpawner( Ship shipToSpawn, float spawnDelay, float spawnDuration)
		{
			this.shipToSpawn = shipToSpawn;
			this.spawnDelay = spawnDelay;
			this.spawnDuration = spawnDuration;			
		}
		
		public void update(float deltaTime)
		{
			if (dead) return;
			
			elapsedTime += deltaTime;
			
			// The ship is added to entities only after the delay plus the grow-in time. Its body
			// is created on the next EntityBag update.
			if ( elapsedTime >= spawnDelay + spawnDuration )
			{
				// Spawn the ship into the game
				spawnTheShip();
				
				// Destroy this entity
				die();
			}
		}
		
		public void draw()
		{
			if (elapsedTime < spawnDelay) return;
			
			pushMatrix();
			translate( shipToSpawn.startPosition.x, shipToSpawn.startPosition.y );
			
			float progress = constrain( (elapsedTime - spawnDelay) / spawnDuration, 0, 1);
			fill( shipToSpawn.baseColor, map( progress, 0, 1, 80, 250 ) );
			
			noStroke();
			ellipse( 0, 0, shipToSpawn.radius * 2 * progress * 1.05f, shipToSpawn.radius * 2 * progress * 1.05f );
			
			popMatrix();
		}
		
		public void spawnTheShip()
		{
			entities.add( shipToSpawn );
		}
	}
	
	class ShipFactory
	{
		public Ship newShip( Vec2 startPosition, float radius, float maxHitpoints )
		{
			return null;
		}
	}
	
	class MothershipFactory extends ShipFactory
	{
		public Mothership newShip( Vec2 startPosition, float radius, float maxHitpoints )
		{
			return new Mothership( startPosition, radius, maxHitpoints );
		}
	}
	
	class KamikazeFactory extends ShipFactory
	{
		public Kamikaze newShip( Vec2 startPosition, float radius, float maxHitpoints )
		{
			return new Kamikaze( startPosition, radius, maxHitpoints );
		}
	}
	
	class LancerFactory extends ShipFactory
	{
		public Lancer newShip( Vec2 startPosition, float radius, float maxHitpoints )
		{
			return new Lancer( startPosition, radius, maxHitpoints );
		}
	}
	
	class Pickup extends PhysicalObject
	{
		float radius = 1;
		
		float age = 0;
		float growthTime = 0.5f;
		float lifeTime = 0;
		
		float fadeOutTime = 3;
		
		int bonusPoints = 5;
		
		Pickup( Vec2 startPosition, float radius )
		{
			super();
			this.startPosition = startPosition;
			this.radius = radius;
		}
		
		public boolean allowPickupBy( GameObject o )
		{
			return false;
		}
		
		public void onPickup( GameObject o )
		{
			
		}
		
		public void draw()
		{
			Vec2 pos = getPosition();
			
			fill(50, 200, 50);
			stroke(0, 150, 0);
			ellipse(pos.x, pos.y, getVisibleRadius() * 2, getVisibleRadius() * 2);
		}
		
		public float getVisibleRadius()
		{
			if (age >= growthTime)
				return radius;
			else
				return ( age / growthTime ) * radius;
		}
		
		public int getAlpha()
		{
			if (lifeTime == 0) return 0xFF;
			
			// Alpha fades linearly over the last fadeOutTime seconds. Example: 1.5 s left of 3
			// gives 128. A lifeTime of 0 means the pickup never fades or expires.
			return round( map( constrain( (lifeTime - age ) / fadeOutTime, 0, 1), 0, 1, 0, 0xFF ));
		}
		
		public void update( float deltaTime )
		{
			age += deltaTime;
			
			if ( lifeTime != 0 && age > lifeTime )
			{
				die();
			}
		}
		
		public void addTo(World world)
		{
			BodyDef bodyDef = new BodyDef();
			bodyDef.position.x = startPosition.x;
			bodyDef.position.y = startPosition.y;
			bodyDef.fixedRotation = true;
			
			CircleDef shapeDef = new CircleDef();
			shapeDef.radius = radius;
			shapeDef.density = 0.0f;
			shapeDef.isSensor = true;
				
			// Initialize the circle
			body = world.createBody(bodyDef);
			body.createShape( shapeDef );
			body.setMassFromShapes();
			body.setUserData(this);
		}
		
		protected void handleCollision( ContactPoint point, PhysicalObject other )
		{
			// Once dead, a pickup is ignored, so persisting contacts cannot apply it twice.
			if ( dead || other == null ) return;
			
			if ( allowPickupBy(other) )
			{
				onPickup(other);
				
				// if it's been picked up by the player, award points
				if ( other == playerShip )
					awardPoints( bonusPoints, 0, getPosition() );
				
				die();
			}
		}
		
		public void onCollisionStart(ContactPoint point, PhysicalObject other)
		{
			handleCollision(point, other);
		}
		
		public void onCollisionPersist(ContactPoint point, PhysicalObject other)
		{
			handleCollision(point, other);
		}
	}
	
	class HealthPickup extends Pickup
	{
		float healthIncrease = 50;
		
		HealthPickup(Vec2 startPosition)
		{
			this( startPosition, 2 );
		}
		
		HealthPickup( Vec2 startPosition, float radius)
		{
			super( startPosition, radius );
			
			lifeTime = 20;
		}
		
		public boolean allowPickupBy( GameObject o )
		{
			if ( (o instanceof PlayerShip) && !o.dead)
			{
				PlayerShip p = (PlayerShip)o;
				// A player at full health does not consume the pickup.
				return (p.hitpoints < p.maxHitpoints);
			}
			
			return false;
		}
		
		public void onPickup( GameObject o )
		{
			((PlayerShip)o).heal(healthIncrease);
		}
		
		public void draw()
		{
			Vec2 pos = getPosition();
			pushMatrix();
			translate( pos.x, pos.y);
			float radius = getVisibleRadius();
			int a = getAlpha();
			fill(50, 200, 50, a);
			stroke(0, 150, 0, a);
			ellipse(0, 0, radius * 2, radius * 2);
			
			rectMode(CENTER);
			fill(255, a);
			noStroke();
			float len = radius * 1.3f;
			float w = radius / 2.5f;
			rect( 0, 0, len, w);
			rect( 0, 0, w, len);
			popMatrix();
		}
	}
	
	class PowerPickup extends Pickup
	{
		float powerIncrease = 10;
		
		PowerPickup( Vec2 startPosition )
		{
			this( startPosition, 1 );
		}
		
		PowerPickup( Vec2 startPosition, float radius)
		{
			super( startPosition, radius);
			
			lifeTime = 10;
		}
		
		public boolean allowPickupBy( GameObject o )
		{
			if ( (o instanceof PlayerShip) && !o.dead)
			{
				return true;
			}
			
			return false;
		}
		
		public void onPickup( GameObject o )
		{
			PlayerShip p = (PlayerShip)o;
			p.power = constrain( p.power + powerIncrease, 0, p.maxPower);
			p.heal(1);
		}
		
		public void draw()
		{
			Vec2 pos = getPosition();
			pushMatrix();
				translate( pos.x, pos.y);
				float radius = getVisibleRadius();
				int a = getAlpha();
				
				fill(50, 200, 50, a);
				stroke(0, 150, 0, a);
				ellipse(0, 0, radius * 2, radius * 2);
				
				fill(255, a);
				noStroke();
				triangle( 0, -0.7f * radius, -0.6f * radius, 0.6f * radius, 0.6f * radius, 0.6f * radius);
			popMatrix();
		}
	}
	
	
	// Base class for all ships
	class Ship extends PhysicalObject
	{
		float radius;
		
		float maxThrust = 10000; // max amount of thrust the engine can give
		float maxSpeed = 100; // max speed the engine can give
		
		boolean isTractored = false; // Whether this ship has a hook securing it
		
		float hitpoints = 0;
		float maxHitpoints = 100;
		
		// Explosion related variables
		float explosionDamage = 40;
		float explosionRadiusFactor = 1.7f;
		float explosionImpulse = 5000;
		
		// Visual attributes
		int baseColor;
		
		Ship()
		{
			super();
			baseColor = color(255, 255, 0);
		}
		
		/**
		 * This version is meant to be used when entities take direct damage.
		 * Subclasses can override this or other ones to prevent damage in specific cases
		 * @param amount
		 * @param origin
		 * @param type
		 */
		public void takeDamage(float amount, GameObject origin, int type)
		{
			if (dead) return;
			
			hitpoints -= amount;
			if (hitpoints <= 0)
				die(amount, origin, type);
		}
		
		public void takeDamage(float amount)
		{
			takeDamage(amount, null, UNKNOWN_DAMAGE);
		}
		
		/**
		 * Override this to handle death caused by a specific type of damage
		 * @param damage
		 * @param origin
		 * @param type
		 */
		public void die(float damage, GameObject origin, int type)
		{
			hitpoints = 0;
			
			super.die();
		}
		
		/**
		 * Override this method to engage a destruct sequence before destroying the physical body and the entity itself
		 */
		public void die()
		{
			die(0.0F, null, UNKNOWN_DAMAGE);
		}
		
		/**
		 * Spawns an explosion with the correct size multiplied by comboCount
		 * @param comboCount
		 */
		public void explode(float comboCount)
		{
			Explosion e = new Explosion();
			
			// The radius scales with the combo, but the damage scales with the square root of the
			// combo. Example: combo 4 gives 4× the radius but 2× the damage, each clamped to its
			// range.
			e.radius = constrain( radius * explosionRadiusFactor * comboCount , 1, 30);
			e.damage = constrain( explosionDamage * sqrt(comboCount), 1, 500);
			e.impulse = explosionImpulse;
			e.position = getPosition();
			
			e.setLifetime(0.5f);
			e.creator = this;
			
			// Stick the explosion into the game
			entities.add( e );
		}
		
		public void onCollisionResult(ContactResult r, PhysicalObject other)
		{
			if (dead) return;
			if (other != null && other.dead) return;
			
			// Otherwise calculate the damage taken by this ship
			float value = getCollisionDamage( r, other );
			
			if (value > 1.0F) // TODO: A threshold using a community value should exist instead of 1.0F
			{
				takeDamage(value, other, COLLISION_DAMAGE);
			}
		}
		
		public float getCollisionDamage( ContactResult r, PhysicalObject other)
		{
			if (body == null) return 0;
			
			if (isTractored)
			{
				// A hooked ship takes no damage from the player's ship
				if (other instanceof PlayerShip)
					return 0;
			}
			
			// Damage grows with the contact's normal impulse: 8000 impulse units give 1 point.
			// onCollisionResult ignores values of 1 or less.
			float value = (r.normalImpulse / 8000) * (1.0F - getArmor());
			
			// Halve the damage when the other body isn't a game object, e.g. a wall
			if ( other == null )
			{
				value *= 0.5F;
			}
			
			return value;
		}
		
		public float getArmor()
		{
			return 0;
		}
	}
	
	
	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "SlingPrototype" });
	}
	
	public Vec2 rotateVector( Vec2 vec, float angle)
	{
		float sine = sin(angle);
		float cosine = cos(angle);
		
		// This is the standard 2D rotation by angle in radians, counter-clockwise in a y-up frame.
		return new Vec2( cosine * vec.x - sine * vec.y, sine * vec.x + cosine * vec.y );
	}
	
	public float calculateImpactStrength( ContactResult r )
	{
		Body a = r.shape1.getBody();
		Body b = r.shape2.getBody();
		// This divides by the summed mass. Static walls report zero mass, so the strength is the
		// impulse per mass of the moving body.
		return r.normalImpulse / (a.getMass() + b.getMass());
	}
	
	public abstract class WorldQuery implements Iterator<PhysicalObject>, Iterable<PhysicalObject>
	{
		private World world;
		private boolean allowDuplicates = true;
		
		WorldQuery( World world, boolean allowDuplicates ) {
			this.world = world;
			this.allowDuplicates = allowDuplicates;
		}
		
		public Iterator<PhysicalObject> iterator()
		{
			return this;
		}
		
		public boolean hasNext()
		{
			return false;
		}
		
		public PhysicalObject next()
		{
			return null;
		}
		
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
	
	class AABBQuery extends WorldQuery
	{
		private AABB bounds;
		private List<PhysicalObject> foundEntities;
		private Iterator<PhysicalObject> internalIterator;
		
		AABBQuery( AABB bounds, World world, boolean allowDuplicates, int limit )
		{
			super( world, allowDuplicates );
			
			this.bounds = bounds;
			
			Shape[] shapes = world.query(bounds, limit);
			
			foundEntities = new ArrayList<PhysicalObject>( shapes.length );
			
			for ( int i = 0 ; i < shapes.length ; i ++ )
			{
				PhysicalObject o = getObjectFromShape( shapes[i] );
				
				if (o == null) continue;
				
				// contains is a linear scan, so deduplication costs O(n²) for n found shapes. That
				// is acceptable under a limit of 50.
				if ( allowDuplicates || !foundEntities.contains( o ) )
				{
					foundEntities.add( o );
				}
			}
			
			internalIterator = foundEntities.iterator();
		}
		
		AABBQuery( AABB bounds, World world )
		{
			this( bounds, world, true, 500 );
		}
		
		public boolean hasNext()
		{
			return internalIterator.hasNext();
		}
		
		public PhysicalObject next()
		{
			return internalIterator.next();
		}
		
	}
	
	
	/////////////////// PARTICLE CODE //////////////////////////////////////////////////////
	
	class Particle
	{
		// Particle
		Vec2 position;
		Vec2 velocity;
		Vec2 acceleration;
		float damping = 0;
		
		// Age
		float age;
		float lifetime;
		
		//Colour
		int startColor = color(100, 100, 100, 200);
		int endColor = color(100, 100, 100, 0);
		
		// Shape
		float size = 1;
		
		boolean dead = false;
		
		Particle()
		{
			
		}
		
		public void update(float deltaTime)
		{
			// Update position based on velocity
			position.addLocal( velocity.mul(deltaTime) );
			
			// Update velocity based on acceleration
			velocity.addLocal( acceleration.mul(deltaTime) );
			
			// Slow down velocity due to damping
			Vec2 dampingForce = velocity.mul( - damping * deltaTime );
			velocity.addLocal(dampingForce);
			
			// Age Particle
			age += deltaTime;
			
			if (age > lifetime)
			{
				dead = true;
			}
		}
		
		public void draw()
		{
			fill(getColor());
			noStroke();
			ellipse(position.x, position.y, size, size);
		}
		
		public int getColor()
		{
			return lerpColor( startColor, endColor, constrain( age / lifetime, 0, 1 ) );
		}
	}
	
	class ParticleFactory
	{
		public Particle newParticle()
		{
			return new Particle();
		}
	}
	
	class ParticleEmitter extends GameObject
	{
		
		protected ArrayList<Particle> particles;
		int limit = 500;
		
		FloatRange pPosition;
		VectorRange pDirection;
		VectorRange pAcceleration;
		FloatRange pVelocity;
		FloatRange pLifetime;
		FloatRange pDamping;
		
		ParticleFactory factory;
		
		Vec2 position;
		float rate; 
		
		float emitterLifetime = 0;
		float emitterAge = 0;
		
		PhysicalObject leader = null;
		
		// Time not yet spent on emitting particles, so the emission rate is independent of the frame rate
		float elapsedTime = 0;
		
		ParticleEmitter( ParticleFactory factory )
		{
			this.factory = factory;
			
			particles = new ArrayList<Particle>();
			position = new Vec2(0, 0);
			pPosition = new FloatRange(-1, 1);
			pDirection = new VectorRange( new Vec2(0,-1), radians(360) );
			pVelocity = new FloatRange(5, 10);
			pAcceleration = new VectorRange( new Vec2(0, 0), 0 );
			pLifetime = new FloatRange(3, 5);
			pDamping = new FloatRange(0.1f, 0.5f);
			
			// Particles per second
			rate = 20;
		}
		
		public void update( float deltaTime )
		{
			// Follow the leader's position
			followTheLeader();
			
			if (dead) return;
			
			// Spawn particles according to emmitter's rate
			spawnParticles(deltaTime);
			
			// Update exising particles, and remove dead ones
			updateParticles(deltaTime);
		}
		
		public void followTheLeader()
		{
			if ( dead || leader == null || leader.body == null ) return;
			
			if ( leader.dead )
			{
				die();
				return;
			}
			
			position = leader.getPosition();
		}
		
		public void spawnParticles(float deltaTime)
		{
			// Update time and emit as many particles as deltaTime allows
			
			elapsedTime += deltaTime;
			
			float interval = 1 / rate;
			
			// The leftover time carries over between frames, so the emission rate stays
			// independent of frame rate. A rate of 0 gives an infinite interval, so nothing is
			// emitted automatically.
			while (elapsedTime > interval)
			{
				emitParticle();
				elapsedTime -= interval;
			}
		}
		
		public void updateParticles(float deltaTime)
		{
			// Iterating backwards lets dead particles be removed by index without skipping the
			// next one.
			for ( int i = particles.size() - 1; i >= 0; i-- )
			{
				Particle p = particles.get(i);
				p.update(deltaTime);
				
				// Remove particle from the live list if it's dead
				if (p.dead)
				{
					particles.remove(i);
				}
			}
		}
		
		public void draw()
		{
			for ( Particle p : particles )
			{
				p.draw();
			}
		}
		
		public Particle emitParticle()
		{
			Particle p = makeParticle();
			// Beyond the limit, the particle is still built and returned so callers can configure
			// it, but it is not kept or drawn.
			if (particles.size() < limit)
			{
				particles.add(p);
			}
			
			return p;
		}
		
		public Particle makeParticle()
		{
			Particle p = factory.newParticle();
			p.position = position.add( new Vec2( pPosition.getRandom(), pPosition.getRandom() ) );
			p.velocity = pDirection.getRandom().mul( pVelocity.getRandom() );
			p.acceleration = pAcceleration.getRandom();
			p.lifetime = pLifetime.getRandom();
			p.damping = pDamping.getRandom();
			
			return p;
		}
		
	}
	
	class CollisionParticleFactory extends ParticleFactory
	{
		public CollisionParticle newParticle()
		{
			return new CollisionParticle();
		}
	}
	
	class CollisionParticle extends Particle
	{
		CollisionParticle()
		{
			super();
			
			startColor = color(255, 110, 2, 250);
			endColor = color(255, 255, 0, 0);
		}
		
		public void draw()
		{
			drawStraightTrail();
			super.draw();
		}
		
		public void drawStraightTrail()
		{
			float trailLength = min( 0.45f, age );
			Vec2 endPos = position.sub( velocity.mul( trailLength ) );
			
			stroke( getColor() );
			line(position.x, position.y, endPos.x, endPos.y);
		}
	}
	
	class TextParticle extends Particle
	{
		String content = "[NO TEXT]";
		
		TextParticle()
		{
			super();
			
			startColor = color(0, 250);
			endColor = color(0, 1);
			
			size = 24;
		}
		
		public void draw()
		{
			pushMatrix();
			
			translate( position.x, position.y );
			// The world transform is undone so text is sized in screen pixels.
			scale( 1 / worldToScreenScale );
			
			textFont( scoreFont );
			
			fill( getColor() );
			textSize(size);
			text(content, 0, 0);
			
			popMatrix();
		}
	}
	
	class TextParticleFactory extends ParticleFactory
	{
		public TextParticle newParticle()
		{
			return new TextParticle();
		}
	}
	
	class TrailParticleFactory extends ParticleFactory
	{
		public TrailParticle newParticle()
		{
			return new TrailParticle();
		}
	}
	
	class TrailEmitter extends ParticleEmitter
	{
		Vec2 lastParticlePosition = null;
		
		TrailEmitter( TrailParticleFactory factory )
		{
			super( factory );
			
			pPosition = new FloatRange(0, 0);
			pDirection = new VectorRange( new Vec2(0, 0), 0 );
			pVelocity = new FloatRange(0, 0);
			pAcceleration = new VectorRange( new Vec2(0, 0), 0 );
			pLifetime = new FloatRange(3, 5);
			pDamping = new FloatRange(0.0f, 0.0f);
			
			// Particles per second
			rate = 20;
		}

		public void spawnParticles(float deltaTime)
		{
			if ( leader == null || leader.body == null) return;
			
			if (lastParticlePosition == null)
			{
				// The first call only records the start point, because a trail segment needs two
				// positions.
				lastParticlePosition = position.clone();
				return;
			}
			
			Ship s = (Ship)leader;
			// A single particle is spawned every update
			TrailParticle p = (TrailParticle)makeParticle();
			
			p.previousPosition = lastParticlePosition;
			p.position = position;
			p.size = s.radius;
			p.lifetime = 0.2f;
			p.startColor = s.baseColor;
			p.endColor = color(255, 0);
			
			particles.add(p);
			
			// This stores the leader's current position, which is replaced each frame by
			// followTheLeader, so the next segment starts where this one ended.
			lastParticlePosition = position;
			
		}
	}
	
	class TrailParticle extends Particle
	{
		Vec2 previousPosition;
		
		TrailParticle()
		{
			super();
		}
		
		public void draw()
		{
			fill( getColor() );
			noStroke();
			
			quad( position.x,				position.y - size,
				  position.x,				position.y + size,
				  previousPosition.x,		previousPosition.y + size,
				  previousPosition.x,		previousPosition.y - size);
		}
	}
	
	class FloatRange
	{
		float high;
		float low;
		
		FloatRange( float high, float low )
		{
			// The arguments may come in either order; they are sorted so random(low, high) always
			// gets an ordered range.
			this.high = max(low, high);
			this.low = min(low, high);
		}
		
		public float getRandom()
		{
			return random( low, high );
		}
	}
	
	class VectorRange
	{
		Vec2 vector;
		float spread; // in radians
		protected float halfSpread;
		
		VectorRange(Vec2 vector, float spread)
		{
			this.vector = vector;
			this.spread = spread;
			
			halfSpread = spread / 2.0f;
		}
		
		public Vec2 getRandom()
		{
			// The base vector is rotated by a uniform angle in ±spread/2. A spread of 2π gives any
			// direction.
			return rotateVector( vector, random(-halfSpread, halfSpread) );
		}
	}
	
	class PositionRange
	{
		Vec2 vector;
		float spread;
		protected float halfSpread;
		
		PositionRange(Vec2 vector, float spread)
		{
			this.vector = vector;
			this.spread = spread;
			
			halfSpread = spread / 2.0f;
		}
		
		public Vec2 getRandom()
		{
			Vec2 target = vector.clone();
			target.x += random(-halfSpread, halfSpread);
			target.y += random(-halfSpread, halfSpread);
			return target;
		}
	}
	
}
