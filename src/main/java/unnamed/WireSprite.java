/*
 * Draws a model given as a flat vertex array of local x,y pairs. Each paint rotates the vertices
 * so the local x axis points from position toward target (no rotation when target is null) and
 * adds position. The results go into projected in pixels. edges then walks groups of a colour, a
 * point count and that many vertex indices. Normal mode draws each group as an open polyline. Fast
 * mode fills it as a polygon through one ScanlineFill shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WireSprite extends Component
{
    private   int[] vertices;
    private   int[] projected;
    private   int[] edges;
    public   Particle position;
    public   Particle target;
    private boolean fastMode;
    /**
     * Created once, at the cacheSize in effect when the first sprite enters fast mode. Changing
     * cacheSize later has no effect on it.
     */
    private static ScanlineFill cacheBuffer;
    public static int cacheSize = 260;
     
    public WireSprite(int []verts, int []edges, Particle position, Particle target, boolean fastPolyDraw)
    {
        setPosition(getX(), getY() - 1000); //hide object
        vertices = verts;
        projected = new int[vertices.length];
        this.edges = edges;
        this.position = position;
        this.target = target;
        this.boundsRight = Integer.MAX_VALUE;
        this.boundsBottom = Integer.MAX_VALUE;
        setFastMode(fastPolyDraw);
    }

    public void setFastMode(boolean fast)
    {
        this.fastMode = fast;
        if (fast)
        {
            if (cacheBuffer == null)
            {
                cacheBuffer = new ScanlineFill(cacheSize);
            }
        }
    }
    
    public final void paint (Graphics g)
    {
        int originX   = position.x;
        int originY   = position.y;
        // Rotation factors use a scale of 1024, so these values mean no rotation.
        int cosTheta  = 1024;
        int sinTheta  = 0;
        int verticesX = 0;
        int verticesY = 1;
        
        if (target != null)
        {
            final int deltaX = target.x - position.x;
            final int deltaY = target.y - position.y;
    
            int scale = MathUtil.inverseLength(deltaX, deltaY);
            cosTheta  = deltaX * scale >> 10;
            sinTheta  = deltaY * scale >> 10;
        }
        
        //align to target
        for (int i = vertices.length >> 1; i > 0; i--)
        {
            final int rx = vertices[verticesX];
            final int ry = vertices[verticesY];
            // Products carry a 1024 scale, and position is added before the shift, so position is
            // in the same 1/1024 units. Example: vertex (10, 0) with no rotation gives 10240 +
            // originX, which shifts to 10 px plus originX / 1024.
            final int x  = rx * cosTheta - ry * sinTheta + originX; 
            final int y  = rx * sinTheta + ry * cosTheta + originY;
                
            projected[verticesX] = x >> 10;
            projected[verticesY] = y >> 10;

            verticesX += 2;
            verticesY += 2;
        }

        int index = 0;
        int max   = edges.length;
        int color;
        int edgeIndexX;
        int edgeIndexY;
        int x1, y1, x2, y2;
        
        if (!fastMode)
        {
            while (index < max)  //draw body
            {
                color  = edges[index++]; //get color
                g.setColor(color);
                // k points give k - 1 connected segments. The group is not closed back to its
                // first point.
                int n  = edges[index++] - 1; //get number of lines
                // A vertex index is doubled to reach its x in projected, and its y follows at the
                // next index.
                edgeIndexX = edges[index] << 1;
                edgeIndexY = edgeIndexX + 1; //get points coords
                x1     = projected[edgeIndexX];
                y1     = projected[edgeIndexY];
                index++;
                
                while (n > 0)
                {
                    edgeIndexX = edges[index] << 1;
                    edgeIndexY = edgeIndexX + 1;
                    x2 = projected[edgeIndexX];
                    y2 = projected[edgeIndexY];
                    index++;

                    g.drawLine(x1, y1, x2, y2);
                    
                    x1 = x2; 
                    y1 = y2;
                    n--;
                }
            }
        }
        else
        {
            while (index < max)  //draw body
            {
                color  = edges[index++]; //get color
                g.setColor(color);
                int pointCount = edges[index++];
                // The group's vertex indices start at index in edges, which is why index then
                // skips pointCount entries.
                cacheBuffer.fillPolygon(g, projected, edges, index, pointCount);
                index += pointCount;
            }
        }
    }
    
}
