/** Rigid body collision simulator. */
public final class PhysicsWorld
{
	/** Bodies added to the world. */
	public Sprite[] bodies;
	/**
	 * Each list is packed at the front of its array and holds at most 46 entries. add does not
	 * check this, so callers must stay within it.
	 */
	private int bodyCount;
	/** Bodies that are updated each step. */
	public Sprite[] allBodies;
	private int allCount;
	/** Bodies that take part in collision tests this step. */
	public Sprite[] colliders;
	private int colliderCount;

	private final CollisionListener listener;

	/**
	 * Static, so every world shares it. findContactPoint fills it and resolve reads it straight
	 * after.
	 */
	private static final int[] scratch = new int[2];

	/** Creates physics world. */
	public PhysicsWorld(CollisionListener listener)
	{
		this.listener = listener;
		reset();
	}

	/** Resets world. */
	public final void reset()
	{
		bodies = new Sprite[46];
		bodyCount = 0;
		allBodies = new Sprite[46];
		allCount = 0;
		colliders = new Sprite[allBodies.length];
		colliderCount = 0;
	}

	/** Adds body to world. */
	public final void add(Sprite body)
	{
		if (body == null)
			return;
		bodies[bodyCount++] = body;
		allBodies[allCount++] = body;
	}

	/** Removes body from world. */
	public final void remove(Sprite body)
	{
		// Removal moves the last entry into the hole, so list order is not kept.
		removeFromLists(body);
		for (int i = 0; i < bodyCount; ++i)
		{
			if (bodies[i] == body)
			{
				--bodyCount;
				bodies[i] = bodies[bodyCount];
				bodies[bodyCount] = null;
				return;
			}
		}
	}

	private void removeFromLists(Sprite body)
	{
		for (int i = 0; i < allCount; ++i)
		{
			if (allBodies[i] == body)
			{
				allBodies[i].active = false;
				--allCount;
				allBodies[i] = allBodies[allCount];
				allBodies[allCount] = null;
				return;
			}
		}
		for (int i = 0; i < colliders.length; ++i)
		{
			if (colliders[i] == body)
			{
				--colliderCount;
				colliders[i] = colliders[colliderCount];
				colliders[colliderCount] = null;
				return;
			}
		}
	}

	/** Steps next frame. */
	public final void step(int milliseconds)
	{
		// Colliders are rebuilt from bodies that are active before updating. A body that turns
		// inactive during its own update still collides this step.
		colliderCount = 0;
		for (int i = 0; i < colliders.length; ++i)
			colliders[i] = null;
		for (int i = 0; i < allCount; ++i)
		{
			Sprite body = allBodies[i];
			if (body.active)
				colliders[colliderCount++] = body;
		}
		for (int i = 0; i < allCount; ++i)
		{
			Sprite body = allBodies[i];
			body.update(milliseconds);
		}
		// Each unordered pair is tested once because j starts past i, so cost grows with the
		// square of the collider count.
		for (int i = 0; i < colliderCount; ++i)
		{
			Sprite first = colliders[i];
			for (int j = i + 1; j < colliderCount; ++j)
			{
				Sprite second = colliders[j];
				collide(first, second);
			}
		}
	}

	private void collide(Sprite first, Sprite second)
	{
		// Ordering by type means canCollideWith and the listener always receive the lower type
		// first.
		if (first.type > second.type)
		{
			Sprite temp = first;
			first = second;
			second = temp;
		}
		if (!first.canCollideWith(second))
			return;
		int firstX = (first.posX - first.boundsX);
		int firstY = (first.posY - first.boundsY);
		int firstRight = firstX + first.boundsW;
		int firstBottom = firstY + first.boundsH;
		int secondX = (second.posX - second.boundsX);
		int secondY = (second.posY - second.boundsY);
		int secondRight = secondX + second.boundsW;
		int secondBottom = secondY + second.boundsH;
		// Only a strict gap rejects a pair, so boxes whose edges just touch still go on to the
		// polygon test.
		if ((firstX > secondRight) || (secondX > firstRight)
				|| (firstY > secondBottom) || (secondY > firstBottom))
			return;
		int[][] firstShape = first.getShape();
		int[][] secondShape = second.getShape();
		// Contact is found if a vertex of first lies inside second or a vertex of second lies
		// inside first.
		if (findContactPoint(first.getX(), first.getY(), firstShape, second.getX(), second.getY(), secondShape, scratch)
				|| findContactPoint(second.getX(), second.getY(), secondShape, first.getX(), first.getY(), firstShape, scratch))
			resolve(first, second, scratch);
	}

	private void resolve(Sprite first, Sprite second, int[] contact)
	{
		// The normal points from first toward second. Coincident centres give no direction, so the
		// pair is skipped.
		int dx = second.posX - first.posX;
		int dy = second.posY - first.posY;
		int dist;
		if ((dist = Sprite.hypot(dx, dy)) == 0)
			return;
		int inverseDist = Sprite.divFixed(65536, dist);
		int normalX = Sprite.mulFixed(dx, inverseDist);
		int normalY = Sprite.mulFixed(dy, inverseDist);
		int firstVelocityX = Sprite.mulFixed(first.projX, first.baseScale);
		int firstVelocityY = Sprite.mulFixed(first.projY, first.baseScale);
		int secondVelocityX = Sprite.mulFixed(second.projX, second.baseScale);
		int secondVelocityY = Sprite.mulFixed(second.projY, second.baseScale);
		int approach;
		// A negative relative speed along the normal means the bodies are closing; separating
		// pairs get no impulse. Example: approach -2.0 with both baseScale values 1.0 gives
		// -(-2.0/2.0) = 1.0, and scaling by 1.3 yields 85196.
		if ((approach = Sprite.mulFixed(secondVelocityX - firstVelocityX, normalX)
				+ Sprite.mulFixed(secondVelocityY - firstVelocityY, normalY)) < 0)
		{
			// 85196 is 1.3 in 16.16 fixed point
			int impulse = Sprite.mulFixed(-Sprite.divFixed(approach,
					first.baseScale + second.baseScale), 85196);
			// Contact coordinates come in whole units and are shifted into 16.16.
			int impactX = contact[0] << 16;
			int impactY = contact[1] << 16;
			int firstForce = first.applyImpulse((-normalX), (-normalY), impulse, impactX, impactY);
			int secondForce = second.applyImpulse(normalX, normalY, impulse, impactX, impactY);
			// Radii are shifted to the scale of dist. Any overlap is split evenly, pushing each
			// body half of it along the normal. Example: radii 10 and 12 at dist 20.0 give overlap
			// 2.0, so each body moves 1.0.
			int overlap = ((first.radius + second.radius) << 16) - dist;
			if (overlap > 0)
			{
				int shiftX = Sprite.mulFixed(normalX, overlap / 2);
				int shiftY = Sprite.mulFixed(normalY, overlap / 2);
				second.posX += shiftX;
				second.posY += shiftY;
				first.posX -= shiftX;
				first.posY -= shiftY;
			}
			listener.handleCollision(first, second, firstForce, secondForce);
		}
	}

	/**
	 * True when the point is on the same side of every edge, which holds for either winding. A
	 * zero cross product counts with the negative side, and an empty shape returns true. The
	 * products must fit in an int.
	 */
	private static boolean isInsideConvex(int pointX, int pointY, int[][] shape)
	{
		int sign = 0;
		for (int i = 0; i < shape.length; ++i)
		{
			int x0 = shape[i][0];
			int y0 = shape[i][1];
			int x1 = shape[(i + 1) % shape.length][0];
			int y1 = shape[(i + 1) % shape.length][1];
			int cross = ((pointX - x0) * (y1 - y0)) - ((x1 - x0) * (pointY - y0));
			int next = ((cross > 0) ? 1 : 0);
			if (i == 0)
				sign = next;
			else if (next != sign)
				return (false);
		}
		return (true);
	}

	private static boolean findContactPoint(int firstX, int firstY, int[][] firstShape, int secondX, int secondY, int[][] secondShape, int[] out)
	{
		for (int i = 0; i < firstShape.length; ++i)
		{
			int[] vertex = firstShape[i];
			// Vertices are relative to their body's origin, so the vertex is moved into second's
			// frame by the origin difference. The first vertex found is reported in world units.
			int localX = (firstX - secondX) + vertex[0];
			int localY = (firstY - secondY) + vertex[1];
			if (isInsideConvex(localX, localY, secondShape))
			{
				out[0] = firstX + vertex[0];
				out[1] = firstY + vertex[1];
				return (true);
			}
		}
		return (false);
	}
}
