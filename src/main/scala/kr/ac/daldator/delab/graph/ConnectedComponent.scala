/*
 * Computes connected-component labels by iterated minimum-label propagation over a Spark edge RDD.
 * Each round groups edges by source, maps vertices to the smallest id seen, relabels both ends of
 * every edge through that map, and recurses on the reduced edge set. The recursive result is then
 * composed with the round's map, so each vertex ends with its final label.
 */
package kr.ac.daldator.delab.graph

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext._

object ConnectedComponent {

  def connectedComponent(edges : RDD[(Long, Long)], cntIgnore : Int): (RDD[(Long, Long)]) = {

    // map each vertex to the smallest vertex id seen among its neighbourhood
    val replaceMap = edges.groupByKey()
      .flatMap{case(vid, connectedVids) => {
        val newVid = connectedVids.min
        val result = ArrayBuffer[(Long, Long)]()
        // For vertex 5 with neighbours {3, 7}, newVid is 3, so this emits (3,3), (7,3) and (5,3);
        // reduceByKey then keeps the smallest label per vertex.
        if(newVid <= vid) {
          connectedVids.foreach { connectedVid =>
            result += ((connectedVid, newVid))
          }
          if (vid != newVid) {
            result += ((vid, newVid))
          }
        } else {
          connectedVids.foreach { connectedVid =>
            if (connectedVid != newVid) {
              result += ((connectedVid, vid))
            }
          }
        }
        result
      }
    }.reduceByKey((a, b) => if (a < b) a else b)

    // keep iterating while forced rounds remain or the mapping has not converged
    if(cntIgnore > 0 || edges.count() != replaceMap.count()) {
      // Vertices absent from replaceMap keep their own id because of the None cases.
      val reducedEdges = edges.leftOuterJoin(replaceMap)
        .map { case (src, (dst, newSrc)) =>
          newSrc match {
            case Some(t) => (dst, t)
            case None => (dst, src)
          }
        }
        .leftOuterJoin(replaceMap)
        .map { case (dst, (newSrc, newDst)) =>
          newDst match {
            case Some(t) => (t, newSrc)
            case None => (dst, newSrc)
          }
        }
        .distinct()
          
      val ret = connectedComponent(reducedEdges, cntIgnore-1)

      reducedEdges.unpersist(blocking=false)

      // Each vertex's label from this round is looked up in the deeper result; a label with no
      // entry there stays unchanged.
      return replaceMap
        .map { case (vid, ccid) => (ccid, vid) }
        .leftOuterJoin(ret)
        .map { case (ccid, (vid, newCcid)) =>
          newCcid match {
            case Some(t) => (vid, t)
            case None => (vid, ccid)
          }
        }
    }
    return replaceMap
  }

  def connectedComponent(edges: RDD[(Long, Long)]): (RDD[(Long, Long)]) = {
    val cntMaxIgnore = 15
    connectedComponent(edges, cntMaxIgnore)
  }
}
