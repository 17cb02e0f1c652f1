package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills polygons by collecting edge crossings per screen row into sorted lists, then drawing spans
 * between pairs of crossings.
 */
public class ScanlineFill
{
    // Пул свободных рёбер
    public Edge pool;
    // Отсортированные по x списки пересечений для каждой строки экрана
    public Edge[] rows;

    /**
     * Each row gets a sentinel head node; the crossings hang off its next link.
     */
    public ScanlineFill(int maxRows)
    {
        this.rows = new Edge[maxRows];
        for (int i = 0; i < maxRows; i++)
        {
            rows[i] = new Edge();
        }
    }

    /**
     * Vertices are indices in indices[first..first+count-1] into interleaved x,y pairs in points.
     * Only consecutive pairs form edges, so the caller repeats the first index at the end to close
     * the shape.
     */
    public void fillPolygon(Graphics context, int[] points, int[] indices, int first, int count)
    {
        int yclip1 = context.getClipY();
        int yclip2 = yclip1 + context.getClipHeight();

        int yoffset = context.getTranslateY();

        int ymin = Integer.MAX_VALUE;
        int ymax = Integer.MIN_VALUE;

        int n = count;
        for (int i = first - 1; --n > 0;)
        {
            int x0 = points[indices[++i] << 1];
            int y0 = points[(indices[i] << 1) + 1];
            int x1 = points[indices[i + 1] << 1];
            int y1 = points[(indices[i + 1] << 1) + 1];
            // Orders the edge top to bottom so the row loop always runs with y increasing.
            if (y1 < y0)
            {
                int tmpY = y0;
                y0 = y1;
                y1 = tmpY;
                int tmpX = x1;
                x1 = x0;
                x0 = tmpX;
            }
            if (y0 < ymin)
            {
                ymin = y0;
            }
            if (y1 > ymax)
            {
                ymax = y1;
            }

            int x = x0, dx = x1 - x0;
            int dy = y1 - y0;
            // Horizontal edges add no crossings; their rows are covered by the neighbouring edges.
            if (dy == 0)
            {
                continue;
            }
            // Integer DDA: incrx is the whole x step per row and errorStep/error/errorReset carry
            // the remainder. Example: dx 7, dy 3 gives incrx 2, with one extra pixel once the error
            // passes zero.
            int error = -dy;
            int incrx;
            int errorStep;
            if (dx > 0)
            {
                incrx = dx / dy;
                errorStep = (dx % dy) << 1;
            }
            else
            {
                incrx = (x0 - x1) / dy;
                errorStep = -(((x0 - x1) % dy) << 1);
            }
            int errorReset = dy << 1;
            // Starting at y0 + 1 counts a shared vertex only once between two joined edges.
            for (int scanline = y0 + 1; scanline <= y1; scanline++)
            {
                if (scanline >= yclip1 && scanline < yclip2 &&
                    scanline + yoffset >= 0 && scanline + yoffset < rows.length)
                {
                    Edge edge = pool;
                    if (edge == null)
                    {
                        edge = new Edge();
                    }
                    else
                    {
                        pool = edge.next; // Take edge from head of linked list
                        edge.next = null; // Disconnect it from linked list
                    }

                    edge.x = x;

                    // Найти место в отсортированном по x списке строки
                    Edge prev = rows[scanline + yoffset];
                    // Insertion keeps each row sorted by x, so pairs of neighbours bound the
                    // spans.
                    while (prev.next != null && (prev.next.x < edge.x))
                    {
                        prev = prev.next;
                    }

                    edge.next = prev.next;
                    prev.next = edge; // Hook it in
                }

                // Шаг по x выполняется для каждой строки, в том числе отсечённой
                if (dx >= 0)
                {
                    x += incrx;
                    error += errorStep;
                    if (error > 0)
                    {
                        x++;
                        error -= errorReset;
                    }
                }
                else
                {
                    x -= incrx;
                    error -= errorStep;
                    if (error > 0)
                    {
                        x--;
                        error -= errorReset;
                    }
                }
            }

        }

        int row = ymin - 1;
        int rowsLeft = (ymax - ymin) + 2;
        while (--rowsLeft > 0)
        {
            row++;

            // Rows outside the table hold no crossings.
            if (row + yoffset < 0 || row + yoffset >= rows.length)
            {
                continue;
            }

            Edge list = rows[row + yoffset];
            while (list.next != null)
            {
                int xStart = list.next.x;
                Edge removed = list.next;
                list.next = list.next.next;
                // Вернуть ребро в пул
                removed.next = pool;
                pool = removed;
                int xEnd;
                // An odd leftover crossing draws a single pixel.
                if (list.next == null)
                {
                    xEnd = xStart + 1;
                }
                else
                {
                    xEnd = list.next.x;
                    removed = list.next;
                    list.next = list.next.next;

                    // Вернуть ребро в пул
                    removed.next = pool;
                    pool = removed;
                }
                context.drawLine(xStart, row, xEnd, row);
            }
        }
    }
}
