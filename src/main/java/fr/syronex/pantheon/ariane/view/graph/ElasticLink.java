package fr.syronex.pantheon.ariane.view.graph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * cette classe implémente une connexion en cours entre deux slots d'items.
 * cette connexion est donc une ligne dont les extrémités sont un slot, et
 * le bout de la souris lorsqu'elle en appuie sur le bouton gauche.
 */
public final class ElasticLink
{
    /**
     * point de départ de la ligne
     */
    private final Point _connectionStartPoint;
    /**
     * point d'arrivée de la ligne
     */
    private Point _connectionEndPoint;

    /**
     * constructeur
     * @param graph référence vers le graphe
     * @param x abscisse
     * @param y ordonnée
     */
    public ElasticLink(GraphView graph, int x, int y)
    {
        // Both ends start at the press point, so the first line drawn is a single pixel.
        Graphics graphicContext = graph.getGraphics();
        _connectionEndPoint = screenToGraph(graph, x, y);
        // Each call returns its own Point, so the two ends never share one object.
        _connectionStartPoint = screenToGraph(graph, x, y);
        drawConnectionThread(graphicContext, _connectionStartPoint, _connectionEndPoint);
        // This context came from getGraphics here, so it is disposed here. paint draws on the
        // caller's context and does not dispose it.
        graphicContext.dispose();
    }

    /**
     * permet d'afficher la ligne de connexion
     * @param graphicContext contexte graphique
     */
    public void paint(Graphics graphicContext)
    {
        // Drawing is in XOR mode, so calling paint twice with the same ends erases the line again.
        // Repaints must therefore be paired.
        drawConnectionThread(graphicContext, _connectionStartPoint, _connectionEndPoint);  
    }

    /**
     * fait déplacer la deuxième extrémité de la ligne de connexion
     * @param graph graphe
     * @param coordinate coordonnées
     */
    public void moveElastic(GraphView graph, Point coordinate)
    {
        Graphics graphicContext = graph.getGraphics();
        // Redraws the old line in XOR mode to erase it before the end point moves. Swapping the
        // two draws would leave a trail of lines.
        drawConnectionThread(graphicContext, _connectionStartPoint, _connectionEndPoint);

        _connectionEndPoint = screenToGraph(graph, coordinate.x, coordinate.y);
        drawConnectionThread(graphicContext, _connectionStartPoint, _connectionEndPoint);
        graphicContext.dispose();
        // The end point is already in graph coordinates, which are the coordinates
        // scrollRectToVisible expects.
        Rectangle rectangle = new Rectangle(_connectionEndPoint.x, _connectionEndPoint.y, 1, 1);
        // A 1x1 rectangle at the end point makes the scroll pane follow the mouse when it is
        // dragged past the visible area.
        graph.scrollRectToVisible(rectangle);
    }

    /**
     * affiche la ligne de connexion
     * @param graphics contexte graphique
     * @param p1 première extrémité
     * @param p2 seconde extrémité
     */
    private void drawConnectionThread(Graphics graphics, Point p1, Point p2)
    {
        // The caller's colour is saved and put back, because paint may draw on a context that
        // other painting also uses.
        final Color savedColor = graphics.getColor();
        graphics.setColor(Color.RED);
        // In XOR mode, pixels in red become green and green becomes red. Drawing the same pixel
        // twice restores it.
        graphics.setXORMode(Color.GREEN);
        drawLine(graphics, p1.x, p1.y, p2.x, p2.y);
        graphics.setColor(savedColor);
        // Paint mode is restored so that later drawing on a shared context is not XORed.
        graphics.setPaintMode();
    }

    /**
     * modifie les coordonnées de l'écran en coordonnées du graphe
     * @param graph graphe
     * @param x abscisse
     * @param y ordonnée
     * @return coordonnées
     */
    private Point screenToGraph(GraphView graph, int x, int y)
    {
        // Screen coordinates minus the parent's screen origin minus the graph's offset in the
        // parent. Example: screen x 500, parent at 100, graph at -40 after scrolling gives 500 -
        // 100 + 40 = 440.
        Point p1 = graph.getParent().getLocationOnScreen();
        Point p2 = graph.getLocation();
        return new Point(x - p1.x - p2.x, y - p1.y - p2.y);
    }

    /**
     * dessine une ligne entre deux points
     * @param graphicContext contexte graphique
     * @param x1 abscisse du premier point
     * @param y1 ordonnée du premier point
     * @param x2 abscisse du second point
     * @param y2 ordonnée du second point
     */
    private void drawLine(Graphics graphicContext, int x1, int y1, int x2, int y2)
    {
        // This is an integer Bresenham line that puts each pixel exactly once. A line drawn with
        // overlapping pixels would cancel itself out under XOR. dx and dy are doubled so the
        // half-pixel starting error stays an integer. Example: (0,0) to (4,1) gives dx 8, dy 2 and
        // an initial fraction of 2 - 4 = -2.
        int stepx;
        int stepy;

        int dy = y2 - y1;
        int dx = x2 - x1;
        if(dy < 0)
        {
            dy = -dy;
            stepy = -1;
        }
        else
        {
            stepy = 1;
        }
        if(dx < 0)
        {
            dx = -dx;
            stepx = -1;
        }
        else
        {
            stepx = 1;
        }
        dy <<= 1;
        dx <<= 1;

        int x = x1;
        int y = y1;
        // The start pixel is drawn here because the loops only draw after taking a step.
        graphicContext.drawLine(x, y, x, y);
        // Steps along the longer axis. The loop stops when that coordinate reaches the end point,
        // and the end point is drawn on the final pass.
        if(dx > dy)
        {
            int fraction = dy - (dx >> 1);
            while(x != x2)
            {
                // A fraction of zero or more means the line has passed the midpoint between two
                // rows. y then steps, and one full dx is taken off.
                if(fraction >= 0)
                {
                    y += stepy;
                    fraction -= dx;
                }
                x += stepx;
                fraction += dy;
                graphicContext.drawLine(x, y, x, y);
            }
        }
        else
        {
            // This is the same walk with the axes swapped, for lines at 45 degrees or steeper. dx
            // == dy also lands here. A zero-length line draws only its start pixel, because y
            // already equals y2.
            int fraction = dx - (dy >> 1);
            while(y != y2)
            {
                if(fraction >= 0)
                {
                    x += stepx;
                    fraction -= dy;
                }
                y += stepy;
                fraction += dx;
                graphicContext.drawLine(x, y, x, y);
            }
        }
    }
}
