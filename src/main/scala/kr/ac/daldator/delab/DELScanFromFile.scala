/*
 * Runs a Spark job that loads an edge-list graph, clusters its vertices with DELScan and prints
 * each cluster's members, the hub and outlier vertices, and an average normalized cut. main turns
 * the command line into epsilon, a second number fp, a file path and an options map, and builds
 * the graph with the requested partition count. It times the clustering with a Profiler and
 * collects the results to the driver before printing.
 */
package kr.ac.daldator.delab

import org.apache.spark.graphx._
import org.apache.spark.SparkContext

import kr.ac.daldator.delab.graph.DELScan
import kr.ac.daldator.delab.util.ClusterEvaluation
import kr.ac.daldator.delab.util.Profiler

@SerialVersionUID(100L)
object DELScanFromFile {

  /**
   * The average is totalNCut divided by the number of groups, including a -2 group if one exists;
   * for example 1.5 over 3 groups prints 0.5. With no groups the Double division prints NaN or
   * Infinity instead of failing.
   */
  def printResults(epsilon: Double, mu: Int, profiler: Profiler, totalNCut: Double,
                   clusters: Array[(Long, Iterable[Long])]): Unit = {
    println("Experimental Results:" + epsilon + ", " + mu)
    println("Average Ncuts: " + totalNCut/clusters.size)
    println("numClusters: " + clusters.size)
    println("[Cluster info]")
    if (profiler != null) {
      profiler.printInterval
    }

    for (i <- clusters.indices) {
      // the cluster with id -2 is not printed
      if (clusters(i)._1 != -2L) {
        val clusterVertices: Array[Long] = clusters(i)._2.toArray
        for (j <- clusterVertices.indices) {
          val v: Long = clusterVertices(j)
          println(clusters(i)._1 + "\t" + v)
        }
      }
    }
  }

  val usage = """Parameters: [--do-profile] [--num-partitions num] epsilon mu graph_file"""

  /**
   * Leading options are consumed recursively until a non-option appears; exactly three arguments
   * must remain. For example, "--num-partitions 8 0.5 2 g.txt" yields (0.5, 2.0, "g.txt",
   * Map(numPartition -> 8)).
   */
  private def parseParameters(argsArray: Array[String]): (Double, Double, String, Map[String, Any]) = {
    type OptionMap = Map[String, Any]
    // withDefault makes a lookup of an absent option return null instead of throwing.
    val options = Map[String, Any]().withDefault(_ => null)
    val argList = argsArray.toList

    def parse(map : OptionMap, argList: List[String]) : (OptionMap,List[String]) = {
      def isOption(a : String) : Boolean = {
        if (a.charAt(0) == '-') true else false
      }

      argList match {
        case "--do-profile" :: tail =>
          parse(map ++ Map("profiler" -> new Profiler()), tail)
        case "--num-partitions" :: value :: tail =>
          parse(map ++ Map("numPartition" -> value.toInt), tail)
        // An unrecognised argument starting with '-' exits with status 1 without printing usage.
        case _ if argList.headOption.exists(isOption) =>
          sys.exit(1)
        case _ =>
          (map, argList)
      }
    }

    val ret = parse(options, argList)
    if (ret._2.size != 3)  {
      println(usage); sys.exit(1)
    }

    ret._2 match {
      case epsilonString :: fpString :: path :: Nil =>
        return Tuple4[Double, Double, String, Map[String, Any]](
          epsilonString.toDouble, fpString.toDouble, path, ret._1)
      case _ =>
        println(usage); sys.exit(1)
    }
  }

  def main(args: Array[String]) {
    val sc = new SparkContext()
    if (args.length < 3) {
      println(usage); sys.exit(1)
    }
    val (epsilon, fp, file_path, options) = parseParameters(args)

    println(file_path)
    val profiler: Profiler = new Profiler
    // An absent option yields null, which falls to the default of 15 partitions.
    val numPartition: Int = options("numPartition") match {
      case x: Int => x
      case _ => 15
    }

    val graph = GraphLoader.edgeListFile(sc, file_path, false, numPartition)
    val delScan = DELScan.DELScanFromGraphX(graph, numPartition, fp)

    profiler.checkTime("start")
    val vertexWithCid = delScan.getVIDsWithClusterID(epsilon, 2)
    profiler.checkTimeWithCollect[(VertexId, VertexId)]((vertexWithCid), "Clustering End")

    // get list of vertices, clustered into each cluster
    val clusters = vertexWithCid.map{ case (vid, cid) => (cid, vid) }.groupByKey.collect
    val nonMembers = delScan.getHubAndOutlier(vertexWithCid)
    // Hubs and outliers are told apart only by their DELScan cluster-id constants.
    val hub: Array[VertexId] =
      nonMembers.filter { case (_, cid) => cid == DELScan.ClusterIdHub}
        .map{ case (vid, _) => vid }.collect
    val outlier: Array[VertexId] =
      nonMembers.filter { case (_, cid) => cid == DELScan.ClusterIdOutlier}
        .map{ case (vid, _) => vid }.collect

    // fold gives 0.0 when no cluster has a cut edge.
    val totNcut: Double = ClusterEvaluation.calculate_ncut(vertexWithCid, delScan.edgesRDD).
      map { case (_, ncut) => ncut }.
      fold(0.0)(_+_)

    printResults(epsilon, 2, profiler, totNcut, clusters)
    println("#Hub: " + hub.length)
    for (i <- hub.indices) print(hub(i) + "\t")
    println
    println("#Outlier: " + outlier.length)
    for (i <- outlier.indices) print(outlier(i) + "\t")
    println
  }
}
