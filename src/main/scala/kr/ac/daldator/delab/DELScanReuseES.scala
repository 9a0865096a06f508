/*
 * Runs DELScan clustering on Spark, reusing an edge-similarity file on HDFS when one exists for
 * the input graph and otherwise computing the clustering from the edge list through GraphX. main
 * gets epsilon, fp, path and options from parseParameters and derives the similarity-file path
 * from the input file name. Both branches then do the same steps: cluster with the given epsilon
 * and mu fixed at 2, time the run, group vertices by cluster id and sum the per-cluster normalized
 * cuts. They report through printResults, then print hub and outlier counts.
 */
package kr.ac.daldator.delab

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.graphx.GraphLoader
import org.apache.spark.SparkContext
import kr.ac.daldator.delab.graph.DELScan.{ClusterIdHub, ClusterIdOutlier}
import kr.ac.daldator.delab.util.{ClusterEvaluation, Profiler}
import kr.ac.daldator.delab.graph.DELScan

object DELScanReuseES {
  /**
   * The second positional argument is parsed as a Double and used by main as fp, while mu is
   * passed as the literal 2.
   */
  val usage = """Parameters: [--do-profile] [--num-partitions num] epsilon mu graph_file"""

  /**
   * Average Ncut is the total divided by the cluster count in Double arithmetic, e.g. 1.2 over 3
   * clusters gives 0.4; with no clusters, 0.0/0 yields NaN. A null profiler skips the timing
   * printout.
   */
  def printResults(epsilon: Double, mu: Int, profiler: Profiler, totalNCut: Double, clusters: Array[(Long, Iterable[Long])]): Unit = {
    println(s"Experimental Results:$epsilon, $mu")
    println(s"Average Ncuts: ${totalNCut / clusters.size}")
    println(s"numClusters: ${clusters.size}")
    if (profiler != null) {
      profiler.printInterval()
    }
  }

  /**
   * Returns (epsilon, fp, path, options) and exits with status 1 unless exactly three positional
   * arguments remain after the options.
   */
  private def parseParameters(argsArray: Array[String]): Tuple4[Double, Double, String, Map[String, Any]] = {
    def isOption(arg: String): Boolean = (arg.charAt(0) == '-')

    // Collects leading options; the remaining arguments are returned unchanged
    def getOptions(map : Map[String, Any], argList: List[String]) : Tuple2[Map[String, Any], List[String]] = {
       argList match {
         case "--do-profile" :: tail => getOptions(map ++ Map("profiler" -> new Profiler), tail)
         // Needs a value after the flag; a non-numeric value makes toInt throw
         // NumberFormatException.
         case "--num-partitions" :: value :: tail => getOptions(map ++ Map("numPartition" -> value.toInt), tail)
         // An unrecognized argument starting with '-' exits with status 1 without printing usage;
         // the first non-option ends option scanning.
         case _ => if (argList.headOption.exists(isOption)) sys.exit(1) else return (map, argList)
       }
    }

    val list = argsArray.toList
    // The null default lets main look up absent keys without an exception.
    val (options, rest) = getOptions(Map[String, Any]() withDefault (_ => null), list)
    if (rest.size != 3) {
      println(usage)
      sys.exit(1)
    }
    rest match {
      case epsilonString :: fpString :: path :: Nil => (epsilonString.toDouble, fpString.toDouble, path, options)
      case _ => {
        println(usage)
        sys.exit(1)
      }
    }
  }

  def main(args: Array[String]): Unit = {
    // The context is created before the argument checks, so the usage exits happen after Spark has
    // started.
    val sc = new SparkContext()
    if (args.length < 3) {
      println(usage)
      sys.exit(1)
    }
    val (eps, fp, file_path, options) = parseParameters(args)
    val profiler = new Profiler()
    // When the option is absent, the map default gives null, which falls through to 15 partitions.
    val numPartition = options("numPartition") match {
      case x: Int => x
      case _ => 15
    }
    // Example: file_path "data/web.txt" run by user u gives ".../user/u/web.txt.es" on HDFS.
    // The HDFS address is the setting spark.delscan.hdfs.
    val edgeSimilarityPath = sc.getConf.get("spark.delscan.hdfs", "hdfs://203.0.113.1:9000") + "/user/" + sc.sparkUser + "/" + file_path.split("/").last + ".es"
    println(file_path)
    println("INFO_JR " + eps + ", " + "2" + ", " +  file_path + ", " + numPartition.toString + ", " + edgeSimilarityPath)

    val conf = sc.hadoopConfiguration
    val fs = FileSystem.get(conf)
    // Only the file's existence selects the branch; its contents are not checked here.
    val exists = fs.exists(new Path(edgeSimilarityPath))
    val graph = GraphLoader.edgeListFile(sc, file_path, false, numPartition)
    if(exists == true){
        println(file_path.split("/").last + "'s edge similarity file is founded")

        profiler.checkTime("calculation")
        val delScan2nd = DELScan.DELScanFromEdgeSimilarityFile(sc, edgeSimilarityPath, numPartition, fp)
        val vertexWithCid2nd = delScan2nd.getVIDsWithClusterID(eps, 2)
        profiler.checkTimeWithCollect(vertexWithCid2nd, "Clustering End")
        // Collects every cluster's full member list on the driver, though only its size is used
        // later.
        val clusters = vertexWithCid2nd.map({ case (vid, cid) => (cid, vid) }).groupByKey().collect()
        // Folding from 0.0 keeps the total at 0.0 when there are no clusters.
        val totNcut = ClusterEvaluation.calculate_ncut(vertexWithCid2nd, delScan2nd.edgesRDD).map({ case (cid, ncut) => ncut }).fold(0.0)(_ + _)
        printResults(eps, 2, profiler, totNcut, clusters)
        val nonMembers = delScan2nd.getHubAndOutlier(vertexWithCid2nd)
        // Hubs and outliers are told apart by the DELScan id constants, and only the sizes of the
        // collected arrays are printed.
        val hub = nonMembers.filter{ case (vid, cid) => cid == ClusterIdHub}.map{ case (vid, cid) => vid}.collect()
        val outlier = nonMembers.filter{ case (vid, cid) => cid == ClusterIdOutlier}.map{ case (vid, cid) => vid}.collect()
        println("#Hub: " + hub.size)
        println("#Outlier: " + outlier.size)
    } else{
        println(file_path.split("/").last + "'s edge similarity file is not founded")
        // This branch builds the model from the loaded graph and passes along the similarity path.
        val delScan = DELScan.DELScanFromGraphX(graph, numPartition, fp, edgeSimilarityPath, false)
        profiler.checkTime("start")
        val vertexWithCid = delScan.getVIDsWithClusterID(eps, 2)
        profiler.checkTimeWithCollect(vertexWithCid, "Clustering End")
        val clusters = vertexWithCid.map({ case (vid, cid) => (cid, vid) }).groupByKey().collect()
        val totNcut = ClusterEvaluation.calculate_ncut(vertexWithCid, delScan.edgesRDD).map({ case (cid, ncut) => ncut }).fold(0.0)(_ + _)
        printResults(eps, 2, profiler, totNcut, clusters)
        val nonMembers = delScan.getHubAndOutlier(vertexWithCid)
        val hub = nonMembers.filter{ case (vid, cid) => cid == ClusterIdHub}.map{ case (vid, cid) => vid}.collect()
        val outlier = nonMembers.filter{ case (vid, cid) => cid == ClusterIdOutlier}.map{ case (vid, cid) => vid}.collect()
        println("#Hub: " + hub.size)
        println("#Outlier: " + outlier.size)
    }
  }
}
