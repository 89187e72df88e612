/*
 * Base class for touch gesture recognizers. Subclasses implement the four touch callbacks and call
 * setState when they recognize a gesture. setState invokes the target's action selector and then
 * returns the state to Idle. initWithTarget must run before setState, because it stores the target
 * and the selector and compiles the selector against the target's class.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

public abstract class UIGestureRecognizer {
	
	public enum UISwipeGestureRecognizerDirection {
		UISwipeGestureRecognizerDirectionZero(1 << 0),
		UISwipeGestureRecognizerDirectionRight(1 << 1),
		UISwipeGestureRecognizerDirectionLeft(1 << 2),
		UISwipeGestureRecognizerDirectionUp(1 << 3),
		UISwipeGestureRecognizerDirectionDown(1 << 4);
	    
		private final byte value;
		UISwipeGestureRecognizerDirection(int newValue) {
			value = (byte)newValue;
	    }
	    public byte getValue() { return value; }
	    
	    public static UISwipeGestureRecognizerDirection getFromData(NSData data, IntRef idx){
	    	return getItem(data.getByte(idx));
	    }

	    
	    /**
	     * Indexes by declaration order, not by bit value: getItem(1) returns Right, whose value is
	     * 2.
	     */
	    public static UISwipeGestureRecognizerDirection getItem(int idx){
	    	return UISwipeGestureRecognizerDirection.values()[idx];
	    }
	}

	public enum UIGestureRecognizerState {
       UIGestureRecognizerStateIdle,
       UIGestureRecognizerStatePossible,
       UIGestureRecognizerStateBegan,
       UIGestureRecognizerStateChanged,
       UIGestureRecognizerStateEnded,
       UIGestureRecognizerStateFailed,
	}
	protected Selector action;
	/**
	 * Holds this recognizer as the only argument, so an action that takes one parameter receives
	 * the sender.
	 */
	protected Object[] selectorParams = new Object[1];
	protected Object target;
	protected boolean triggerActionWithSender = false;
	
	public UIGestureRecognizer initWithTarget(Object _target, Selector _action){
		target = _target;
		action = _action;
		action.compileWith(target.getClass());

		selectorParams[0] = this;
		// The selector's paramDef is empty when no parameter types were given, so the recognizer
		// is passed only to actions declared with parameters.
		if(action.paramDef.length > 0){
			triggerActionWithSender = true;
		}
		
		return this;
	}
	
	public void reset() {
		state = UIGestureRecognizerState.UIGestureRecognizerStateIdle;
	}
	
	public void setState(UIGestureRecognizerState _state) {
		state = _state;

		if(triggerActionWithSender)
			action.performOn(target, selectorParams);
		else
			action.performOn(target);

		// The state is reset as soon as the action returns, so only code running during the action
		// sees the new state.
		state = UIGestureRecognizerState.UIGestureRecognizerStateIdle;
	}
	
	public UIGestureRecognizerState state = UIGestureRecognizerState.UIGestureRecognizerStateIdle;
	public boolean delaysTouchesBegan;
	
	public abstract void touchesBegan(NSSet<UITouch> touches, UIEvent event);
	public abstract void touchesMoved(NSSet<UITouch> touches, UIEvent event);
	public abstract void touchesEnded(NSSet<UITouch> touches, UIEvent event);
	public abstract void touchesCancelled(NSSet<UITouch> touches, UIEvent event);

	public boolean delaysTouchesEnded;

	public boolean cancelsTouchesInView;
	public GLKView view;

	public float openingAngle;
}
