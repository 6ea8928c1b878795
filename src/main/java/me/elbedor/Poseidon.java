package me.elbedor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Random;

import robocode.AdvancedRobot;
import robocode.BattleRules;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

/**
 * Targets one enemy at a time: radar keeps it in sight, the gun leads it linearly, and the body
 * closes to about 100 px from it.
 */
public class Poseidon extends AdvancedRobot {
	
    // Basic flags
    boolean scanning = true;
    boolean nameSet = false;
    boolean logging = false;
    boolean inMelee = false;
    boolean fireLock = false;
    boolean victoryMode = false;
    boolean allowFriendlyFire = false;
    
    // 'Constants'
    int scanField; //Little band of the radar scanner
    int shotCounter = 0; //Counts ALL shots
    int killCounter = 0; //Counts our kills
    long lastDetection;
    long lastSeenTarget;
    long lastVictoryTime;
    double distanceToTarget;
    double bearingToTarget;
    double gunAngle;
    double targetVelocity;
    double targetHeading;
    double targetEnergy;
    double rawDistanceToTarget;
    double predictedAngle=0;
    String targetName;
    
    // Objects
    Random r=new Random();
    BattleRules br;

    public void run() {
        // Let gun and radar turn independently of the body
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        
        // Warn if logging is disabled
        if(!this.logging) out.println("Warning: Logging is not enabled.");
        
        // Main loop: set radar, movement and colors, then execute
        while (true) {
        	this.moveRadar();
            // Points the radar back along the gun only once its own turn has finished, so a sweep
            // is not cut short.
            if(this.getRadarTurnRemaining()==0.0){
            	this.alignRadarWithGun();
            }
        	this.moveRobot();            
            this.updateBodyColor();
            this.execute();
        }
    }
    
    // Pick a target, track it and fire at it
    public void onScannedRobot(ScannedRobotEvent e) {
    	
    	log(".");
        // If this is a friendly, ignore it.
    	if(isFriendly(e.getName()))
    		return;
    	
    	/* Not friendly, but no target yet?
    	 * Target this robot and store its values
    	 */
    	if(!nameSet){
            this.targetName=e.getName();
        	log("\nTarget set to "+targetName);
            nameSet=true;
            this.lastSeenTarget=this.getTime();
    	}
    	
    	/* If this is the previously registered target robot,
    	 * Schedule a movement sequence to lock on it.
    	 */
    	else if (targetName.equals(e.getName())){
    	      	log("\nRobot scanned: "+e.getName());
    	        this.scanning=false;
    	        this.scanField=30;
    	        this.lastDetection=this.getTime();
    	        this.lastSeenTarget=this.getTime();
    	        this.bearingToTarget=e.getBearing();
    	        this.targetVelocity=e.getVelocity();
    	        this.targetHeading=e.getHeading();
    	        this.targetEnergy=e.getEnergy();
    	        this.bearingToTarget=normalizeAngle(this.bearingToTarget);
    	        // Keeps a 100 px gap, e.g. a robot 300 px away gives a 200 px advance; moveRobot
    	        // flips the sign to retreat.
    	        this.distanceToTarget=e.getDistance()-100;
    	        this.rawDistanceToTarget=e.getDistance();
    	        this.moveGun();
    		
    	}
    }
    
    // Retarget whoever shot us
    public void onHitByBullet(HitByBulletEvent e) {
        // Only the name changes; while no target is set, the next scanned robot still replaces it.
        this.targetName=e.getName();
    }
  
    public void onHitWall(HitWallEvent e) {
    	 // Turns 90 to 179 degrees.
    	 setTurnRight(r.nextInt(90)+90); //Turn away from the wall
    }
    
    public void onBulletHit(BulletHitEvent e) {
    	// Energy at or below zero means this hit killed the robot, so the next scan picks a new
    	// target.
    	if(e.getEnergy()<=0){
    		
    		this.nameSet=false;
    		log("\nDestroyed "+e.getName()+", entered victory mode");
    		this.killCounter++; //Count kills
    		this.victoryMode=true;
    		this.lastVictoryTime=this.getTime();
    	}
    	else{
    		log("\nHit "+e.getName()+" with bullet of power "+e.getBullet().getPower());
    	}
    }
    
    public void onWin(WinEvent e){
    	victoryMode=true;
    	this.lastVictoryTime=this.getTime();
        this.setAhead(0);
        this.setTurnGunRight(360);
        this.setTurnRadarRight(360);
        this.setTurnRight(360);
    }
 
    public void onHitRobot(HitRobotEvent e) {
        
    	//Am I going to make it?
    	if(this.isMeleeViable(e.getName(),e.getEnergy()))
    	{
    		// moveRobot reads this as its next move distance.
    		distanceToTarget=100;
    		inMelee=true;
    	}
    	else
    	{
    		//Back away
    		setTurnLeft(r.nextInt(30)-15);
    		distanceToTarget=-100;
    	}
    }
    
    public void onRobotDeath(RobotDeathEvent e){
    	if(e.getName().equals(this.targetName)){
    		this.nameSet=false;
    		this.inMelee=false;
    		
    		log("Target "+e.getName()+" was destroyed.");
    	}
    }
    
    public void onPaint(Graphics2D g){
    	
    	if(logging)
    	{
    		// Target itself
    		g.setColor(Color.BLUE);
    		g.fillRect((int)this.getTargetX(), (int)this.getTargetY(), 5, 5);
    		g.drawLine((int)getX(), (int)getY(), (int)this.getTargetX(), (int)this.getTargetY());
    		
    		// Target's predicted next position
    		g.setColor(Color.RED);
    		g.drawLine((int)this.getTargetX(), (int)this.getTargetY(),
    				(int)this.predictTargetX(), (int)this.predictTargetY());
    		
    		// Line from us to the predicted position
    		g.setColor(Color.GREEN);
    		g.drawLine((int)this.getX(), (int)this.getY(),
    				(int)this.predictTargetX(), (int)this.predictTargetY());
    		
    		g.setColor(Color.YELLOW);
    	}
    }
 
    // RADAR AND GUN
    public void moveRadar() {
    	/* Radar scans for a target:
    	 * If no targetName. Radar scans the battlefield
    	 * If targetName exists but scanner was deactivated, 
    	 * Scan nearby area until detection
    	 * Otherwise, simply work to keep the target in sight.
    	 */
    	if(getTime()-this.lastDetection>=50) 
    		this.scanning=true;
        
    	if(this.scanning) { //Haven't detected anything.
    		
            setTurnRadarRight(360);
            this.setRadarColor(Color.ORANGE); //Orange for extensive radar sweep
        }
    	else if(getTime()-this.lastDetection>=10){ //Target detected, lost now
    		
    			this.scanField+=5;
                this.scanRadar();
                this.setRadarColor(Color.YELLOW); // YELLOW FOR QUICK SCAN
    	}
        else { //Found! lock in
            // Absolute bearing of the target minus radar heading, normalized, keeps the radar on
            // its last position.
            setTurnRadarRight(normalizeAngle(getHeading()-getRadarHeading()+this.bearingToTarget));
            this.setRadarColor(Color.GREEN);
        }
    }
    

    
    // Turn the radar to point where the gun points
    public void alignRadarWithGun() {
        setTurnRadarRight(getGunHeading() - getRadarHeading());
    }
    // Sweeps the radar back and forth across scanField around the target's last bearing: only one
    // turn can be set, so once a swing has ended the next goes to the far side.
    public void scanRadar(){

        if(getRadarTurnRemaining()==0){
            double offset=normalizeAngle(getRadarHeading()-getHeading()-this.bearingToTarget);
            setTurnRadarRight((offset>0 ? -this.scanField : this.scanField)-offset);
        }
    }
    
    // Brings an angle into the range [-180, 180]
    public double normalizeAngle(double a){
        while(a>180){
            a-=360;
        }
        while(a<-180){
            a+=360;
        }
        return a;
    }
    
 
    // Movement logic
    public void moveRobot(){
    	// Head towards target
        setTurnRight(normalizeAngle(this.bearingToTarget));
       
        //...but back away if you get too close
    	if(nameSet)
    	{
    		// Within 10 px of the 100 px gap (raw 110 px or less) and not in melee, reverse
    		// direction.
    		if(this.distanceToTarget<=10 && !this.inMelee)
            {
            	this.distanceToTarget=-1*this.distanceToTarget;
        		setTurnLeft(normalizeAngle(r.nextInt(29)+1));
        		setAhead((r.nextInt(15)-30));
            }
            else if(this.inMelee)
            	distanceToTarget=100;
    	}
    		
        
        
        if(killCounter==0 && shotCounter>=5 && getTurnRemaining()>=10){
        }
        
        
        // Charge the full gap only with over 25 energy and at least 150 px to cover (raw 250 px),
        // or in melee; otherwise jitter 1 to 14 degrees and move by the opposite sign.
        if(getEnergy()>25 && (distanceToTarget>=150 || this.inMelee))
        	setAhead(distanceToTarget);
        else
        {
        	this.setTurnLeft(r.nextInt(14)+1);
        	setAhead((distanceToTarget)*-1);
        }
    }
    
    public void moveGun(){
        double bulletPower=getBulletPower(distanceToTarget,targetHeading);
        double headOnBearing = this.getHeadingRadians() + Math.toRadians(this.bearingToTarget);
        // Linear lead: asin(v / bullet speed * sin(target heading - absolute bearing)). Power 2
        // gives speed 14, so a target moving sideways at 8 needs asin(8/14), about 35 degrees.
        double linearBearing = headOnBearing + Math.asin(this.targetVelocity / Rules.getBulletSpeed(bulletPower) * Math.sin(Math.toRadians(this.targetHeading) - headOnBearing));
        this.setTurnGunRightRadians(Utils.normalRelativeAngle(linearBearing - this.getGunHeadingRadians()));
        
        // Fire only with a cool gun aimed within 5 degrees of the lead.
        if (getGunHeat()==0 && Math.abs(this.getGunTurnRemaining()) < 5){
            this.setFireBullet(bulletPower);
            this.shotCounter++;
        } 
    }
    
    public double getBulletPower(double tDistance, double tHeading){
        // Power falls with distance: 200 px gives 3 - sqrt(1) = 2.0, and 0 px gives 3.0.
        double returnval=-1*Math.sqrt(Math.abs(0.005*tDistance))+3.0;
        log("Power "+returnval+"for distance "+tDistance);
        
        // Full power is kept only for a target within 7.5 degrees of our heading, within 75 px and
        // seen in the last 5 ticks; otherwise 0.25 is taken off.
        if(Math.abs(this.bearingToTarget)<=7.5 && this.distanceToTarget<=75 && Math.abs(this.getTime()-this.lastDetection)<=5){
            setBulletColor(Color.RED);
        }
        else{
        	returnval-=.25;
        }
        
        log("\nFired shot with power: "+returnval);
        
        // Shade the bullet green by its power
        if(returnval<3.4)
            setBulletColor(new Color(0,(float)Math.max(0.0, Math.min(returnval,3.0))/3,0));
        
        return returnval;
    }
    
    public void updateBodyColor(){
        
        if(!victoryMode)
        	
        	// Shade the body from red to green by energy
            setBodyColor(new Color((float)(1- Math.min(1, .01*getEnergy())),(float)Math.min(1,.01*getEnergy()),0));
        else{
            setColors(Color.ORANGE, Color.BLACK, Color.ORANGE,Color.BLACK,Color.ORANGE);
            
            // Victory colors last 50 ticks, then the normal scheme returns.
            if(this.getTime()-this.lastVictoryTime>=50){
            	setColors(Color.ORANGE, Color.GREEN, Color.BLUE,Color.WHITE,Color.RED);
            	victoryMode=false;
            }
        }
    }
    
    // If this robot belongs to us, we risk friendly fire.
    public boolean isFriendly(String n){
    	
    	// Our name, or our Team?
    	String myName=getName();
    	
    	// When set, no robot counts as friendly, same-named ones included.
    	if(this.allowFriendlyFire)
    	{
    		out.println("Warning: Friendly fire is enabled");
    		return false;
    	}
    	
    	// Strips the last space-separated suffix from both, so "Foo (1)" and "Foo (2)" both
    	// compare as "Foo".
    	if(n.lastIndexOf(" ")!=-1 && myName.lastIndexOf(" ")!=-1){ //both names carry a suffix; compare without it
    		myName=this.getName().substring(0, this.getName().lastIndexOf(" "));
    		n=n.substring(0, n.lastIndexOf(" "));
    	}
    	
    	
    	return myName.equalsIgnoreCase(n);
    }
    
    /* DANGER: MELEE BATTLE */
    public boolean isMeleeViable(String opponentName, double opponentEnergy)
    {
    	// If this is not a friendly
    	if(!this.isFriendly(opponentName))
    	{
    		// Report and battle if winning can occur
    		log("\nCollided with enemy: "+opponentName);
    		
    		// Melee only with an energy lead of at least 40.
    		if(this.getEnergy()-opponentEnergy>=40)
    		{
    			this.targetName=opponentName;
    			inMelee=true;
    			log("\nMelee battle initiated with "+opponentName);
    			return true;
    		}
    		
    		// Do not start if otherwise
    		return false;
    	}
    	else
    	{
    		log("\nCollided with friendly: "+opponentName);
    		return false;
    	}
    	
    		
    }
    
    public void log(String s)
    {
    	// Scan dots are printed without a newline so they form one row.
    	if(this.logging && !s.equals("."))
    		out.println(s);
    	else if (this.logging)
    		out.print(s);
    }

    
    public double getAngleToPrediction()
    {
    	// Heading from us to the predicted position: 0 is north, clockwise
    	return normalizeAngle(Math.toDegrees(Math.atan2(predictTargetX()-getX(), predictTargetY()-getY())));
    }
    
    public double getTargetX()
    {
    	//Global Heading plus relative Bearing
    	double angle=Math.toRadians(this.getHeading()+this.bearingToTarget%360);
    	return (this.getX()+Math.sin(angle)*this.rawDistanceToTarget);
    }
    
    
    public double getTargetY()
    {
    	//Global Heading plus relative Bearing
    	double angle=Math.toRadians(this.getHeading()+this.bearingToTarget%360);
    	return this.getY()+Math.cos(angle)*this.rawDistanceToTarget;
    }
    
    // Offset unitvector times target velocity gives the x-increment we're looking for
    public double predictTargetX()
    {
    	// One tick ahead at the current velocity and heading.
    	return getTargetX()+targetVelocity*Math.sin(Math.toRadians(this.normalizeAngle(this.targetHeading)));
    }
    
    public double predictTargetY()
    {
    	return getTargetY()+targetVelocity*Math.cos(Math.toRadians(this.normalizeAngle(this.targetHeading)));
    }
    
    public double predictTargetX(int turns)
    {
    	return getTargetX()+turns*targetVelocity*Math.sin(Math.toRadians(this.normalizeAngle(this.targetHeading)));
    }
    
    public double predictTargetY(int turns)
    {
    	return getTargetY()+turns*targetVelocity*Math.cos(Math.toRadians(this.normalizeAngle(this.targetHeading)));
    }

}
