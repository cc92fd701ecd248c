/** Receives the collisions found by PhysicsWorld. */
public interface CollisionListener
{
	void handleCollision(Sprite first, Sprite second, int firstForce, int secondForce);
}
