package kr.ac.daldator.delab.graph

import breeze.util.BloomFilter
import org.apache.spark.SparkContext
import org.apache.spark.graphx.{Edge, Graph}
import org.apache.spark.rdd.RDD

/**
  * Implementation of DELScan algorithm
  *
  * '''Note that''', DELScan can handle Directed Graph as well as Undirected Graph input
  * @param edges RDD of (srcID, dstID)
  * @param edgesRDD RDD of sorted (srcID, dstID), i.e. (1, 5), (2, 4)
  * @param edgesReverse RDD of (dstID, srcID)
  * @param edgesUndirected RDD of edges as undirected graph
  * @param edgesWithEdgeKey RDD of (Edge, None)
  * @param neighborsForEachVertex RDD of (src, Iterable(dst1, dst2, ..., dstN))
  * @param shuffling Boolean to select shuffle plan
  * @param numEdges The number of edges in the input graph
  * @param edgeSimilarityPath The path that edgeSimilarity file is saved. or will be saved
  */
class DELScan private (edges: RDD[(Long, Long)],
                           numEdges: Long,
                           edgeSimilarityRDD: RDD[(Long, Long, Double)],
                           edgeSimilarityPath: String,
                           numPartition: Int,
                           fp: Double) extends Serializable{
  // Constructor
  require(edges != null || edgeSimilarityRDD != null)

  /**
   * Each edge becomes (min, max) with self-loops and duplicates removed. The triangle keys and the
   * denominators depend on this src < dst order.
   */
  val edgesRDD: RDD[(Long, Long)] = {
    if(edges == null){ // in case of (edges == null)
      edgeSimilarityRDD.map{case (x, y, _) => (x, y)}
    } else { // just in case when edgeSimilarity is not calculated
      edges.map{
        case (x, y) =>
          if(x < y)
            (x, y)
          else
            (y, x)
      }.filter{case (x, y) => x != y}.distinct // to remove the self-incident and edges given in both directions
    }
  }

  val edgesReverse: RDD[(Long, Long)] = edgesRDD.map{case (src, dst) => (dst, src)}

  // Graph structure on which DELScan is processing
  val edgesUndirected: RDD[(Long, Long)] = edgesRDD.flatMap { case (src, dst) => Seq((src, dst), (dst, src)) }

  val edgesWithEdgeKey: RDD[((Long, Long), None.type)] = edgesRDD.map(edge => (edge, None))

  // RDD of (vertex ID, Iterable[Neighboring vertex IDs]
  val neighborsForEachVertex: RDD[(Long, Iterable[Long])] = edgesUndirected.groupByKey()

  /**
   * True when there are more distinct sources than distinct destinations. It picks which side the
   * triangles are enumerated from.
   */
  val shuffling: Boolean = edgesRDD.map(_._1).distinct.count > edgesReverse.map(_._1).distinct.count

  def this(edgeSim: RDD[(Long, Long, Double)], edgeSimilarityFilePath: String, numPartition: Int, fp: Double, saveTextFileOfEdgeSimilarity: Boolean = false){
    this(edgeSim.map{case (src, dst, _) => (src, dst)}, edgeSim.count, edgeSim, edgeSimilarityFilePath, numPartition, fp)
  }

  def this(sparkContext: SparkContext, edgeSimilarityFilePath: String, numPartition: Int, fp: Double){
    this(sparkContext.objectFile[(Long, Long, Double)](edgeSimilarityFilePath, numPartition), edgeSimilarityFilePath, numPartition, fp)
  }

  /**
    * calculate edge-similarity without any pruning rules
    * @return RDD[(src, dst, similarity)] for every src < dst
    */
  private def calculateEdgeSimilarity(): RDD[(Long, Long, Double)] = {
    /*
    Processing Triangle Counting
     */

    /* Make Bloomfilter of Broadcast variable bbf */
    val bf_part = edgesRDD.mapPartitions(iter =>{
      // Every partition uses the same numEdges and fp, so all the partial filters share one size
      // and can be OR-merged below.
      val bf = BloomFilter.optimallySized[(Long, Long)](numEdges, fp)
      while(iter.hasNext){
        val i = iter.next()
        bf += i
      }
      Iterator(bf)
    })

    val bf = bf_part.reduce(_|_)

    val bbf = edgesRDD.sparkContext.broadcast(bf)

    // The Bloom filter only prunes candidate pairs and may pass false positives. The exact join
    // with edgesWithEdgeKey below keeps only real edges. x < y keeps each pair once and drops x ==
    // y.
    val two_out_neighbor: RDD[(Long, (Long, Long))] = edgesRDD.join(edgesRDD)
      .filter { case (src, (x, y)) => x < y && bbf.value.contains((x, y)) }
    val two_in_neighbor: RDD[(Long, (Long, Long))] = edgesReverse.join(edgesReverse)
      .filter { case (dst, (x, y)) => x < y && bbf.value.contains((x, y))} // In case of x < y

    val triangles: RDD[((Long, Long), (Long, None.type))] = if(shuffling){
      // in case of in-coming nodes set is smaller
      // and out-going as well
      // When told that there is a triangle (A, B, C)
      // A is in A.out.Join(A.out), B is in A.out.join(A.out)
      // A is in in the A.out and B.out
      val two_out_nei_to_be_checked = two_out_neighbor.map { case (src, (x, y)) => ((x, y), src) } // ((B, C), A)
      two_out_nei_to_be_checked.join(edgesWithEdgeKey) // ((B, C), (A, None))
    } else {
      // A is the dst of B and C.
      val two_in_nei_to_be_checked = two_in_neighbor.map { case (dst, (x, y)) => ((x, y), dst) } // ((B, C), A)
      two_in_nei_to_be_checked.join(edgesWithEdgeKey) // ((B, C), (A, None))
    }

    // The smallest vertex of a triangle is the src of both its normalized edges, so keys (z, x),
    // (z, y), (x, y) keep src < dst. For triangle 1, 2, 3 with z = 1 this gives (2, 3), (1, 2),
    // (1, 3). Each triangle is counted once, from its one smallest vertex.
    val numTrianglesForEdges = if(shuffling){ // <- in case out-degree of most vertices are higher than in-degree
      triangles
        .flatMap { case ((x, y), (z, None)) => Seq(((x, y), 1), ((z, x), 1), ((z, y), 1)) }
        .reduceByKey(_ + _)
    } else { // <- in case in-degree of most vertices are higher than out-degree of the vertices
      // Here A is the dst of both edges, so it is the largest vertex and goes second in each key.
      triangles
        .flatMap { case ((x, y), (z, None)) => Seq(((x, y), 1), ((x, z), 1), ((y, z), 1)) }
        .reduceByKey(_ + _)
    }

    val numAdjVertex = neighborsForEachVertex.map{case (src, neighbors) => (src, neighbors.size)}

    // The denominator is sqrt((deg(src) + 1) * (deg(dst) + 1)), so each vertex counts itself. For
    // degrees 2 and 3 this is sqrt(12), about 3.46.
    val denominators = edgesReverse.join(numAdjVertex)                     // (vertex id, (adjacent vertex id, the number of neighbors))
      .map { case (dst, (src, dst_count)) => (src, (dst, dst_count)) } // (src, (dst, the number of dst's neighbors))
      .join(numAdjVertex)                                                             // (src, ((dst, # of dst's neighbors), # of src's neighbors))
      .map { case (src, ((dst, dst_count), src_count)) => ((src, dst), math.pow((src_count + 1) * (dst_count + 1), 0.5)) }

    // Calculating edge similarity
    val e_similarity_half: RDD[(Long, Long, Double)] =
      // The right outer join keeps edges that lie in no triangle. Adding 2 counts both endpoints.
      // For one triangle with degrees 2 and 2: (1 + 2) / sqrt(3 * 3) = 1.0.
      numTrianglesForEdges.rightOuterJoin(denominators) // ((src, dst), (the number of triangles, denominator))
        .map{
        case ((src, dst), (Some(count), denom)) => (src, dst, (count + 2) / denom)
        case ((src, dst), (None, denom)) => (src, dst, 2 / denom)
      }

    if(e_similarity_half != null && edgeSimilarityPath != null) // if edgeSimilarityPath is given
      e_similarity_half.saveAsObjectFile(edgeSimilarityPath)

    e_similarity_half
  }

  /**
   * This is built on first use. A loaded similarity RDD is used as is and is never recomputed.
   */
  lazy val edge_similarity: RDD[(Long, Long, Double)] = {
    if(edgeSimilarityRDD == null)
      calculateEdgeSimilarity()
    else
      edgeSimilarityRDD
  }

  def storeEdgeSimilarity(path: String): Unit = {
    edge_similarity.saveAsObjectFile(path)
  }

  def storeEdgeSimilarity(): Unit = {
    require(edgeSimilarityPath != null)
    edge_similarity.saveAsObjectFile(edgeSimilarityPath)
  }

  def getVIDsWithClusterID(epsilon: Double, mu: Int): RDD[(Long, Long)] = {
    /* Keep only the edges whose similarity exceeds epsilon */
    /* Identify core vertices -> to find out hub vertices and outliers */
    val nei_temp = edge_similarity.flatMap{case (src, dst, similarity) =>
      // The comparison is strict, so a similarity equal to epsilon does not count.
      if(similarity > epsilon) // Filtering by epsilon
        Seq((src, dst), (dst, src)) // Expanding the neighborhood
      else
        Seq()
    }

    // Group the eps-neighbors of each vertex
    val temp_neighbor = nei_temp.groupByKey()

    // If there are more vertices than required, it will be deployed into the core set
    val b = temp_neighbor.flatMap{a =>
      // A vertex is core when it has at least mu eps-neighbours, not counting itself. It emits
      // (neighbour, core) for each neighbour and (core, core) for itself.
      if(a._2.toArray.length < mu) {
        Seq()
      } else { // core-vertices' mincore is himself or herself
        var result: Seq[(Long, Long)] = Seq()
        for(n <- a._2) {
          result = (n, a._1) +: result
        }
        result = (a._1, a._1) +: result
        result
      }
    } // b is the set of (VID, minCore)

    // groupByKey again to find the minimum core
    val c = b.groupByKey().map(a => if (a._2.toArray.contains(a._1)) a else (a._1, Iterable(a._2.min))) // core, and non-core with its minimum core
    val d = b.groupByKey().filter(a => (a._2.toArray.length == 0 && !a._2.toArray.contains(a._1))).map{case (src, _) => (src, -2)} // non-core
    val e = b.groupByKey().filter(a => (a._2.toArray.length > 1 && !a._2.toArray.contains(a._1))) // might non-core

    val coreEdges = c.flatMap{x =>
      var edges: Seq[(Long, Long)] = Seq()
      for(a <- x._2) {
        edges = edges :+ (x._1,a)
      }
      edges}

    val clusterGraph = Graph.fromEdgeTuples(coreEdges, 1)

    // cid for core vertices are now vertex id
    ConnectedComponent.connectedComponent(clusterGraph.edges.flatMap{
      case Edge(s, d, u) => Seq((s, d), (d, s))
    }, 1)
  }

  def getHubAndOutlier(vertexWithCid: RDD[(Long, Long)]): RDD[(Long, Long)] = {
    val vertices = edgesUndirected.map{case(src, dst) =>(src, None)}.distinct
    // Every vertex comes from an edge, so every non-member has a neighbour and gets a result
    // below.
    val nonMembers =
      vertices.leftOuterJoin(vertexWithCid)
        .flatMap{case (vertex, (edge, ccID)) =>
          ccID match {
            case None => Seq((vertex, -3)) // Hub and Outlier
            case Some(x) => Seq()
          }
        }

    val neighborOfNonMember = nonMembers.join(edgesUndirected).map{case (nonMember, (-3, neighbor)) => (neighbor, nonMember)}
    val numClusterOfNonMember =
      // distinct makes a cluster reached through several neighbours count only once. Neighbours
      // with no cluster add 0.
      neighborOfNonMember.leftOuterJoin(vertexWithCid)
        .map{case (neighbor, (nonMember, cluster_id)) =>
          cluster_id match {
            case None => (nonMember, -3)
            case Some(id) => (nonMember, id)
          }
        }.distinct().map{case (nonMember, cluster_id) =>
        if (cluster_id == -3){
          (nonMember, 0)
        } else{
          (nonMember, 1)
        }
      }.reduceByKey(_ + _) // (v, the number of clusters it is connected
    // A vertex touching more than one cluster is a hub. Any other non-member is an outlier.
    numClusterOfNonMember.map{case (v, numConnectedClusters) =>
      if(numConnectedClusters > 1)
        (v, DELScan.ClusterIdHub)
      else
        (v, DELScan.ClusterIdOutlier)
    }
  }

  def storeEdgeSimilarityAsText(filePath: String = null): Unit = {
    require(edgeSimilarityPath != null)
    val path = filePath match{
      // A trailing slash or backslash is dropped before ".txt" is appended.
      case null => if(edgeSimilarityPath.last != '/' && edgeSimilarityPath.last != '\\')
        edgeSimilarityPath + ".txt"
      else
        edgeSimilarityPath.substring(0, edgeSimilarityPath.length-1) + ".txt"
      case not_null => not_null
    }
    edge_similarity.saveAsTextFile(path)
  }
}

object DELScan extends Serializable {
  val ClusterIdOutlier = -1L
  val ClusterIdHub = -2L
  def DELScanFromGraphX(graph: Graph[Int, Int], numPartition: Int, fp: Double, edgeSimilarityPath: String = null, storeEdgeSimilarityText: Boolean = false): DELScan ={
    val edges = graph.edges.map{case Edge(x, y, _) => (x, y)}
    new DELScan(edges, graph.numEdges, null, edgeSimilarityPath, numPartition, fp)
  }
  def DELScanFromEdgeSimilarityFile(sparkContext: SparkContext, path: String, numPartition: Int = 5, fp: Double): DELScan={
    new DELScan(sparkContext, path, numPartition, fp)
  }
}
