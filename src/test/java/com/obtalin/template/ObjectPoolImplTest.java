/*
 * Checks that ObjectPoolImpl's create hands back a just-released object, with size going from 1
 * after the release to 0 after that create, and then hands out a different object.
 */
package com.obtalin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectPoolImplTest {

    @Test
    public void releasedObjectIsHandedOutAgainBeforeANewOneIsMade() {
        ObjectPoolImpl<StringBuilder> pool = new ObjectPoolImpl<StringBuilder>(StringBuilder.class);
        StringBuilder first = pool.create();
        pool.release(first);
        assertEquals(1, pool.size());
        assertSame(first, pool.create());
        assertEquals(0, pool.size());
        assertNotSame(first, pool.create());
    }
}
