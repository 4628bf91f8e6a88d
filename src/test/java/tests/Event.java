package tests;

import alt.dev.szobject.SZObject;

/**
 * A test entity whose description answers the timeline's dates through a handler.
 */
public class Event extends SZObject {
}
